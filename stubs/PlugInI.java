/**
 * Stand-in for the plug-in interface of the host program that loads PlugInHemo. The host is not
 * part of this project; this holds only what PlugInHemo implements.
 */
public interface PlugInI {
	public void execute();
}
