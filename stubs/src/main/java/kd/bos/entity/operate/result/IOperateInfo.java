// Stand-in for the Kingdee Cosmic platform (kd.bos): one message of an operation about one bill.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
	String getMessage();

	Object getPkValue();
}
