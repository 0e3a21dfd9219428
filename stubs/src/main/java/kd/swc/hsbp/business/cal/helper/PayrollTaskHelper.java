// Stand-in for the payroll base library's task helper.
package kd.swc.hsbp.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PayrollTaskHelper {
    private static final Log log = LogFactory.getLog(PayrollTaskHelper.class);

    /** The page that sets the operation mark is elsewhere; its release is logged. */
    public static void release(String entity, String pk, String opKey) {
        log.info("release operation mark,entity={},pk={},opKey={}", entity, pk, opKey);
    }

    /** Counts and saves as one step, so concurrent batches leave the last count. */
    public static synchronized void updateCalpayrollTaskPersonCount(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne(calTaskId);
        int count = new SWCDataServiceHelper("hsas_calperson").query("id", new QFilter("caltask", "=", calTaskId).toArray()).length;
        task.set("personcount", (long) count);
        taskHelper.save(task);
    }
}
