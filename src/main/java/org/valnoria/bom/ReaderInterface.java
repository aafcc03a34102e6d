/*
 * Callback contract with one method, onSingleTap, for implementers to handle single taps.
 */
package org.valnoria.bom;

public interface ReaderInterface {

	void onSingleTap();
}
