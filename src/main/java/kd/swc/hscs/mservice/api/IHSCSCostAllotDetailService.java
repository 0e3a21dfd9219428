/*
 * Declares generation of cost allocation details, either for one task and record directly or for a
 * batch of records in a parameter map.
 */
package kd.swc.hscs.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 成本分摊明细服务接口
 */
public interface IHSCSCostAllotDetailService {

    void generateAllotDetail(Long calTaskId, Long recordId, List<Long> calPersonIdList, String strategy,
            List<Long> salaryFileList, String batchId);

    Map<String, Object> generateAllotDetails(Map<String, Object> param);
}
