/*
 * Stand-in for the host server that loads the metadata index module: the macro service: macro modules from t_macro_module (c_moduleid, c_modulename).
 */
package quararix.macro;

import java.util.ArrayList;
import java.util.List;

import quararix.repository.DAOModule;

public class MacroService implements IMacroService {
	private final DAOModule daoModule;

	public MacroService(DAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public List<? extends IMacroModule> getAllMacroModules() {
		List<IMacroModule> result = new ArrayList<IMacroModule>();
		for (final String[] row : daoModule.query("select c_moduleid, c_modulename from t_macro_module order by c_moduleid")) {
			result.add(new IMacroModule() {
				public String getId() {
					return row[0];
				}

				public String getName() {
					return row[1];
				}
			});
		}
		return result;
	}
}
