// Stand-in for the payroll base library's progress entry of adding persons (status 0 running, 1 finished).
package kd.swc.hsbp.business.addperson.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalPersonAddProgressInfo {
    private int pageSize;
    private int status;
    private int total;
    private int remain;
    private int success;
    private int fail;
    private int finish;
    private Date startDate;
    private List<Long> fileIds;
    private Map<Long, String> failMap = new HashMap<>(16);

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }

    public Map<Long, String> getFailMap() {
        return failMap;
    }

    public void setFailMap(Map<Long, String> failMap) {
        this.failMap = failMap == null ? new HashMap<>(16) : failMap;
    }
}
