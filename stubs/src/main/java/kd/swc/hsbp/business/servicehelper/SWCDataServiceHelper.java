// Stand-in for the payroll base library's data service over the in-memory entity store; rows come back whole.
package kd.swc.hsbp.business.servicehelper;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {
    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String props, QFilter[] filters) {
        return EntityStore.query(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object id) {
        return queryOne("id", id);
    }

    public DynamicObject queryOne(String props, Object id) {
        return queryOne(props, new QFilter("id", "=", id).toArray());
    }

    public DynamicObject queryOne(String props, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.query(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String props, Object id) {
        return queryOne(props, id);
    }

    public DynamicObjectCollection queryOriginalCollection(String props, QFilter[] filters) {
        return queryOriginalCollection(props, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String props, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(EntityStore.query(entityName, filters, orderBy));
        return rows;
    }

    public DataSet queryDataSet(String algoKey, String props, QFilter[] filters, String orderBy) {
        Iterator<DynamicObject> rows = EntityStore.query(entityName, filters, orderBy).iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Row next() {
                DynamicObject row = rows.next();
                return row::getLong;
            }

            // Closing does nothing in this stub, unlike the platform's data set, which frees the
            // resources it holds when closed; here the rows are copies already held in memory by
            // the iterator.
            @Override
            public void close() {
            }
        };
    }

    public void save(DynamicObject row) {
        EntityStore.save(entityName, row);
    }

    public void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            save(row);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        EntityStore.delete(entityName, filters);
    }
}
