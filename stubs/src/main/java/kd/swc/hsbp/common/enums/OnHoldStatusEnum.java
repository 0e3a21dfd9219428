// Stand-in for the payroll base library's on-hold states.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_RELEASE(0), STATUS_ONHOLD(1), STATUS_STOPPAY(2), STATUS_TOPAY(3);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
