/*
 * Stand-in for the host server that loads the metadata index module: the macro service.
 */
package quararix.macro;

import java.util.List;

public interface IMacroService {
	public List<? extends IMacroModule> getAllMacroModules();
}
