/*
 * Holds one refund record as strings and fulfils BCOrderBean by serving its underscore-named
 * fields through the interface's getTraceId and getOutTradeNo. The channel is fixed by the
 * constructor and has no setter, while every other field starts null and is filled by setters.
 * convertMap copies 11 fields into a new HashMap under keys equal to the field names and leaves
 * out channel.
 */
package cn.velsalin.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * A bean for refund bill
 */
public class BCRefundBean implements BCOrderBean {
  private String channel, body, createdat, finish, out_refund_no,
      out_trade_no, refund_amount, refund_reason, result, total_fee,
      traceid, reject_reason;

  /**
   * This is the only way to set channel, and it stores the value as given, null included.
   */
  public BCRefundBean(String channel) {
    this.channel = channel;
  }

  /**
   * Nulls go in for unset fields, so the map always holds the same 11 keys; channel can only be
   * read through getChannel.
   */
  public Map<String, Object> convertMap() {
    Map<String, Object> map = new HashMap<String, Object>();

    map.put("body", this.body);
    map.put("createdat", this.createdat);
    map.put("finish", this.finish);
    map.put("out_refund_no", this.out_refund_no);
    map.put("out_trade_no", this.out_trade_no);
    map.put("refund_amount", this.refund_amount);
    map.put("refund_reason", this.refund_reason);
    map.put("result", this.result);
    map.put("total_fee", this.total_fee);
    map.put("traceid", this.traceid);
    map.put("reject_reason", this.reject_reason);

    return map;
  }

  public String getChannel() {
    return channel;
  }

  public String getBody() {
    return body;
  }

  public String getCreatedat() {
    return createdat;
  }

  public String getFinish() {
    return finish;
  }

  public String getOut_refund_no() {
    return out_refund_no;
  }

  /**
   * Interface getter over out_trade_no, the value written by setOut_trade_no and emitted as
   * "out_trade_no".
   */
  public String getOutTradeNo() {
    return out_trade_no;
  }

  public String getRefund_amount() {
    return refund_amount;
  }

  public String getRefund_reason() {
    return refund_reason;
  }

  public String getResult() {
    return result;
  }

  public String getTotal_fee() {
    return total_fee;
  }

  /**
   * Interface getter over traceid, which is set through setTraceid and emitted under "traceid".
   */
  public String getTraceId() {
    return traceid;
  }

  public String getReject_reason() {
    return reject_reason;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setCreatedat(String createdat) {
    this.createdat = createdat;
  }

  public void setFinish(String finish) {
    this.finish = finish;
  }

  public void setOut_refund_no(String out_refund_no) {
    this.out_refund_no = out_refund_no;
  }

  public void setOut_trade_no(String out_trade_no) {
    this.out_trade_no = out_trade_no;
  }

  public void setRefund_amount(String refund_amount) {
    this.refund_amount = refund_amount;
  }

  public void setRefund_reason(String refund_reason) {
    this.refund_reason = refund_reason;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public void setTotal_fee(String total_fee) {
    this.total_fee = total_fee;
  }

  public void setTraceid(String traceid) {
    this.traceid = traceid;
  }

  public void setReject_reason(String reject_reason) {
    this.reject_reason = reject_reason;
  }
}
