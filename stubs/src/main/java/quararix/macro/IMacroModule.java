/*
 * Stand-in for the host server that loads the metadata index module: a macro module.
 */
package quararix.macro;

public interface IMacroModule {
	public String getId();

	public String getName();
}
