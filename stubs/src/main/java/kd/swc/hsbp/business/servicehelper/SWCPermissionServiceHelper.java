// Stand-in for the permission service, which is not rebuilt: no data rule applies.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {
    public static List<QFilter> getAuthorizedDataRuleQFilter(long userId, String appId, String entity, String permItem) {
        return new ArrayList<>(0);
    }
}
