/*
 * Carries the outcome of a bill query: a success flag, error text, and either a list of orders or
 * a single order typed by BCOrderBean. There is no constructor, so each field keeps its default
 * until a setter runs.
 */
package cn.velsalin.async;

import cn.velsalin.bean.BCOrderBean;

import java.util.List;

/**
 * Query bill result Bean 
 */
public class BCQueryBillResult {
	/**
	 * Defaults to false, so a result never passed to setSuccess reads as failed.
	 */
	private boolean success;
	private String errorInfo;
	private List<BCOrderBean> bcOrders;
	private BCOrderBean bcOrder;
	
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
	public void setBcOrders(List<BCOrderBean> bcOrders) {
		this.bcOrders = bcOrders;
	}
	public void setBcOrder(BCOrderBean bcOrder) {
		this.bcOrder = bcOrder;
	}
	public boolean isSuccess() {
		return success;
	}
	public String getErrorInfo() {
		return errorInfo;
	}
	public List<BCOrderBean> getBcOrders() {
		return bcOrders;
	}
	public BCOrderBean getBcOrder() {
		return bcOrder;
	}	
	
}
