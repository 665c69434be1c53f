// Stand-in for the Kingdee Cosmic platform (kd.bos): the user service a filter builder reads the current user from.
package kd.bos.servicehelper.user;

public class UserService {
}
