/*
 * Publishes one batch of a cost allocation run as a map on the "hscs_costallot" queue. The map
 * carries the task, allocation task, record and batch ids, the strategy, and the batch's person
 * and file lists. The run's total count is repeated in every batch message.
 */
package kd.swc.hscs.business.costallot.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageQueue;

/**
 * 成本分摊消息工具类
 */
public class CostAllotUtils {

    /**
     * 发送一批成本分摊消息
     */
    public static void sendBatchCostAllotMessage(Long calTaskId, Long costAllotTaskId, Long recordId, String strategy,
            DynamicObject costAdaption, List<Long> calPersonIdList, int totalCount, List<Long> salaryFileList, String batchId) {
        Map<String, Object> message = new LinkedHashMap<>(16);
        message.put("calTaskId", calTaskId);
        message.put("costAllotTaskId", costAllotTaskId);
        message.put("recordId", recordId);
        message.put("strategy", strategy);
        // A null scheme is sent as a null id instead of causing a failure.
        message.put("costAdaptionId", costAdaption == null ? null : costAdaption.getLong("id"));
        message.put("calPersonIdList", calPersonIdList);
        message.put("totalCount", totalCount);
        message.put("salaryFileList", salaryFileList);
        message.put("batchId", batchId);
        // The LinkedHashMap keeps the keys of the published message in insertion order.
        MessageQueue.publish("hscs_costallot", message);
    }
}
