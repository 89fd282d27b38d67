/**
 * Plug-in that opens the hemocytometer calculator window
 */
public class PlugInHemo implements PlugInI{
	public PlugInHemo(){
		
	}
	public void execute(){
		

		Hemocytometer hemo = Hemocytometer.getHemocytometer();
		
		
		String[] argv = {"Hemocytometer"};
		// main is static and builds its own Hemocytometer, opening another window.
		hemo.main(argv);
	}
}
