/*
 * Carries the outcome of a query as a success flag, error text and one of three payloads: a list
 * of BCObject, a single BCObject or a count. Each three-argument constructor fills only its own
 * payload, so the other two keep their defaults of null or 0. Setters can fill more fields later.
 */
package cn.velsalin.async;

import cn.velsalin.BCObject;

import java.util.List;

/**
 * Query result holding a list of objects, a single object or a count
 */
public class BCQueryResult {
  private boolean success;
  private String errorInfo;
  private List<BCObject> bcObjects;
  private BCObject bcObject;
  /**
   * Stays 0 unless the count constructor or setCount sets it, so a list or single-object result
   * also reports 0 here.
   */
  private long count;

  /**
   * Leaves success false and every payload null or 0 until the setters fill them.
   */
  public BCQueryResult() {

  }

  public BCQueryResult(boolean success, String errorInfo, List<BCObject> bcObjects) {
    this.success = success;
    this.errorInfo = errorInfo;
    this.bcObjects = bcObjects;
  }

  public BCQueryResult(boolean success, String errorInfo, BCObject bcObject) {
    this.success = success;
    this.errorInfo = errorInfo;
    this.bcObject = bcObject;
  }

  public BCQueryResult(boolean success, String errorInfo, long count) {
    this.success = success;
    this.errorInfo = errorInfo;
    this.count = count;
  }

  public void setBcObjects(List<BCObject> bcObjects) {
    this.bcObjects = bcObjects;
  }

  public void setBcObject(BCObject bcObject) {
    this.bcObject = bcObject;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public String getErrorInfo() {
    return errorInfo;
  }

  public void setErrorInfo(String errorInfo) {
    this.errorInfo = errorInfo;
  }

  public List<BCObject> getBCObjects() {
    return bcObjects;
  }

  public BCObject getBCObject() {
    return bcObject;
  }

  public long getCount() {
    return count;
  }

  public void setCount(long count) {
    this.count = count;
  }
}
