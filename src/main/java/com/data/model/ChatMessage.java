package com.data.model;

import java.io.Serializable;

/** A message of the chat between a customer and the business: type 0 the customer's, 1 the business's, -99 "earlier messages". */
public class ChatMessage implements Serializable {
	private int type;
	private String message = "";
	private String flag = "";
	private String time = "";
	private boolean hidden;
	private String custId = "";
	private String sender = "";

	public void setType(int type) { this.type = type; }
	public void setMessage(String message) { this.message = message; }
	public void setFlag(String flag) { this.flag = flag; }
	public void setTime(String time) { this.time = time; }
	public void setHidden(boolean hidden) { this.hidden = hidden; }
	public void setCustId(String custId) { this.custId = custId; }
	public void setSender(String sender) { this.sender = sender; }
	public int getType() { return type; }
	public String getMessage() { return message; }
	public String getTime() { return time; }
}
