// Stand-in for the payroll base library's person operations.
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {
    OP_ADDCALPERSON("addcalperson"), OP_ADDEXCCALPERSON("addexccalperson");

    private final String operationKey;

    CalPersonOperationEnum(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
