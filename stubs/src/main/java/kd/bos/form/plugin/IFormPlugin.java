// Stand-in for the Kingdee Cosmic platform (kd.bos): a form plug-in, known here only as a type.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
