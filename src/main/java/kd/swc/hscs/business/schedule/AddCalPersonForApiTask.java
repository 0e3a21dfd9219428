/*
 * Adds one batch of payroll-task persons on a worker thread for an API request and returns the new
 * person ids. The request context is copied onto the thread first, so the task lookup runs for the
 * caller's user. After the batch, the task's person count is refreshed. The latch is counted down
 * in finally, so a waiting caller is released even when the batch throws.
 */
package kd.swc.hscs.business.schedule;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;

/**
 * 接口添加核算名单的一个批次
 */
public class AddCalPersonForApiTask implements Callable<List<Long>> {

    private final CountDownLatch countDownLatch;

    private final Long calTaskId;

    private final List<Long> salaryFileVids;

    private final RequestContext ctx;

    public AddCalPersonForApiTask(CountDownLatch countDownLatch, Long calTaskId, List<Long> salaryFileVids, RequestContext ctx) {
        this.countDownLatch = countDownLatch;
        this.calTaskId = calTaskId;
        this.salaryFileVids = salaryFileVids;
        this.ctx = ctx;
    }

    @Override
    public List<Long> call() {
        try {
            RequestContext.copyAndSet(ctx);
            DynamicObject task = CalPersonHelper.queryCalPayRollTask(calTaskId, ctx.getCurrUserId());
            // isApi true skips the progress cache. Duplicate files land in a map that nothing
            // reads, so they are skipped without being reported.
            List<Long> personIds = new CalAddPersonService(task, salaryFileVids, new HashMap<>(16), true).batchAddCalPerson();
            PayrollTaskHelper.updateCalpayrollTaskPersonCount(calTaskId);
            return personIds;
        } finally {
            countDownLatch.countDown();
        }
    }
}
