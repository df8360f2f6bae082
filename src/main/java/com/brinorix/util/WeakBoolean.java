package com.brinorix.util;

/**
 * This class represent a non absolute boolean.
 * 
 *
 */
public enum WeakBoolean {

	/**
	 * true or false
	 */
	True, False,
	
	/**
	 * unknown (no value is set)
	 */
	Unknown;

	/**
	 * If no value is set ({@code WeakBoolean.Unknown}), returns the default value specified in parameter ({@code _default})
	 * 
	 * @param _default the default value which is returned if no value is set ({@code WeakBoolean.Unknown}).
	 * @return the default value specified in parameter ({@code _default}) if no value is set ({@code WeakBoolean.Unknown}) else the current value set (non {@code WeakBoolean.Unknown})
	 */
	public WeakBoolean defaultValue(WeakBoolean _default) {
		// _default is returned as given, so it may itself be Unknown.
		return (this != Unknown ? this : _default);
	}
	
	/**
	 * Returns the boolean value according to the following rules:
	 * - WeakBoolean.True return true
	 * - WeakBoolean.False return false
	 * - WeakBoolean.Unknown return false
	 * 
	 * @return true if this.equals(True) else false
	 */
	public boolean booleanValue() {
		// Unknown counts as false; call defaultValue(True) first to treat it as true.
		return this == True;
	}
}
