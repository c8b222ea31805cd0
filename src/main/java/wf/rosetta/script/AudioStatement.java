/*
 * Script statement for background audio. onPlay and onStop statements register their script with
 * the BackgroundAudio singleton as soon as the function is set, and unregister it in dispose.
 * execute performs play or stop, and its result tells whether the delivered event matches the
 * statement's listener function.
 */
package wf.rosetta.script;

import wf.rosetta_nomap.hardware.BackgroundAudio;
import wf.rosetta_nomap.ui.UILinkElement;

/**
 * "Audio.&lt;function&gt;", the background audio (BackgroundAudio):
 * <ul>
 * <li>onPlay, onStop: the body runs when the background audio starts or stops playing.</li>
 * <li>play: plays the stream at the value's URL (relative to the page).</li>
 * <li>stop: stops it.</li>
 * </ul>
 */
public class AudioStatement extends WfScriptStatement {
	public AudioStatement(WfScript script) {
		super(script);
	}

	@Override
	public void setFunction(String function) {
		super.setFunction(function);
		if ("onPlay".equals(mFunction) || "onStop".equals(mFunction)) {
			// Registered when the function is set, not when the statement executes, so the
			// listener is in place before any audio event arrives.
			BackgroundAudio.getInstance(WfScript.sController).addWfScript(mScript);
		}
	}

	@Override
	public boolean execute(int event) {
		BackgroundAudio audio = BackgroundAudio.getInstance(WfScript.sController);
		if ("play".equals(mFunction)) {
			// The value is resolved against the document's address, so a relative stream path
			// works from the page's location.
			audio.stopOrPlay(WfScript.sController, UILinkElement.GetAbsoluteUri(mScript.getDocument(), mValue).toString(), true, false);
		} else if ("stop".equals(mFunction)) {
			audio.stop();
		}
		// True only for a matching pair, such as EVENT_AUDIO_ONPLAY with onPlay. play and stop act
		// on any event and always return false.
		return (event == WfScript.EVENT_AUDIO_ONPLAY && "onPlay".equals(mFunction))
				|| (event == WfScript.EVENT_AUDIO_ONSTOP && "onStop".equals(mFunction));
	}

	@Override
	public void dispose() {
		// Runs for every function, including play and stop, which were never added.
		BackgroundAudio.getInstance(WfScript.sController).removeWfScript(mScript);
	}
}
