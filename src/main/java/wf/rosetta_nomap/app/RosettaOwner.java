package wf.rosetta_nomap.app;

//use this class if you want your owner class to hold a private reference to RosettaController.
public class RosettaOwner {
	//owner
	protected RosettaController mController;

	public RosettaOwner(RosettaController ctrl){
		mController = ctrl;
	}

	/**
	 * Drops the controller reference. Nothing that uses mController may run after this.
	 */
	public void dispose(){
		this.mController = null;
	}
}
