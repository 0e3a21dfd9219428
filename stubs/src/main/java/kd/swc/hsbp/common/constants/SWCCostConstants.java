// Stand-in for the payroll base library's cost constants.
package kd.swc.hsbp.common.constants;

public class SWCCostConstants {
    public static final String MAPOBJ_PAYROLLGROUP = "1";
}
