/*
 * Declares a public class with no fields, constructors or methods.
 */
package kd.mmc.pom.business.mftorder;

public class test {
}
