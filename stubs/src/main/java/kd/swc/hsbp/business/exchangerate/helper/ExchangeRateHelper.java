// Stand-in for the payroll base library's exchange rate lookup over bd_exrate.
package kd.swc.hsbp.business.exchangerate.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import java.util.Date;

public class ExchangeRateHelper {
    public static ExchangeRateInfo getExchangeRateInfo(Long fromCur, Long toCur, Long tableId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", tableId);
        filter.and("orgcur", "=", fromCur).and("cur", "=", toCur).and("effdate", "<=", date).and("expdate", ">=", date);
        DynamicObject rate = new SWCDataServiceHelper("bd_exrate").queryOne("excval", filter.toArray());
        if (rate == null) {
            return null;
        }
        ExchangeRateInfo info = new ExchangeRateInfo();
        info.setExchangeRate(rate.getBigDecimal("excval"));
        return info;
    }
}
