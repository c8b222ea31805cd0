/*
 * Callback through which UI elements request their onUpdateUI call.
 */
package wf.rosetta_nomap.ui;

public interface UpdateUIHandler {

    void updateUI( OnUpdateUIListener element );
}
