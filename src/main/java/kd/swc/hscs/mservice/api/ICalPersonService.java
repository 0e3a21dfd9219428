/*
 * Declares the calculation-list operations the tests drive: adding persons when a task is created,
 * from a tracker template, by file list or for an API caller, and computing and applying a
 * refresh. In the tests, a null String result means the call was accepted and a non-null one means
 * it was refused.
 */
package kd.swc.hscs.mservice.api;

import java.util.List;

/**
 * 核算名单服务接口
 */
public interface ICalPersonService {

    String addCalPersonWhenCreateTask(Long calTaskId);

    String addCalPersonByTemplateWhenCreateTask(Long calTaskId, Long trackerId);

    String addCalPerson(Long calTaskId, List<Long> fileIdList, Boolean isExc);

    List<Long> addCalPersonForApi(Long calTaskId, List<Long> fileIdList, Boolean updateExistPerson);

    String updateCalPerson(Long calTaskId, List<Long> addFileIdList, List<Long> delFileIdList, List<Long> updateFileIdList);

    String getCalRefreshList(Long calTaskId, List<Long> selectIds, String refreshType);

    List<Long> addPerson(Long calTaskId, List<Long> fileIdList);
}
