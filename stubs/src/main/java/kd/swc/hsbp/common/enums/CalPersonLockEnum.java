// Stand-in for the payroll base library's lock kinds of a task's persons.
package kd.swc.hsbp.common.enums;

public enum CalPersonLockEnum {
    ADD("添加人员"), UPDATE("更新人员");

    private final String name;

    CalPersonLockEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
