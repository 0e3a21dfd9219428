package kd.swc.hscs.business.schedule;

import java.util.Locale;
import java.util.Map;

import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 缓存核算名单的更新列表，供任务页面读取
 */
public class GetRefreshListTask {

    /**
     * Stores the whole parameter map in the "hsas" cache under "cache_refreshlist_" plus the task
     * id, replacing any earlier entry for that task.
     */
    public void execute(Map<String, Object> params) {
        SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "cache_refreshlist_%s", params.get("calTaskId")), params);
    }
}
