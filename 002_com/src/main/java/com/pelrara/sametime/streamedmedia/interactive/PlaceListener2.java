/*
 * Pauses or resumes the owner's recorder sinks when the local member's attribute with key 10
 * changes, but only while the owner's speaking mode is 0. Value 1 resumes sending on whichever
 * audio and video sinks exist; value 2 pauses them and then calls stopTalking on the recorder.
 * Other values, other keys and other members are ignored.
 */
package com.pelrara.sametime.streamedmedia.interactive;

import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.places.PlaceMember;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.UserInPlaceAdapter;

/**
	 * Listens for when a user in the place starts or stop speaking.
	 */
	class PlaceListener2 extends UserInPlaceAdapter {

        private final StreamedMediaInteractiveImpl owner;

		public void attributeChanged(PlaceMemberEvent ev) {
			PlaceMember pm = ev.getPlaceMember();
			STAttribute attr = ev.getAttribute();

			// Go through this message thread only if talker state changes and our own
			if(pm == StreamedMediaInteractiveImpl.myselfOf(owner) && attr.getKey() == 10 && StreamedMediaInteractiveImpl.speakingModeOf(owner) == 0)  {
				switch(attr.getInt()) {
				case 1:
                    if (StreamedMediaInteractiveImpl.recorderAudioSinkOf(owner) != null)
					    StreamedMediaInteractiveImpl.recorderAudioSinkOf(owner).resumeSending();
				    if (StreamedMediaInteractiveImpl.recorderVideoSinkOf(owner) != null)
						 StreamedMediaInteractiveImpl.recorderVideoSinkOf(owner).resumeSending();
					break;
				case 2:
                    if (StreamedMediaInteractiveImpl.recorderAudioSinkOf(owner) != null)
					    StreamedMediaInteractiveImpl.recorderAudioSinkOf(owner).pauseSending();
					if (StreamedMediaInteractiveImpl.recorderVideoSinkOf(owner) != null)
						StreamedMediaInteractiveImpl.recorderVideoSinkOf(owner).pauseSending();
					// The sinks are checked for null but the recorder is not, so this branch
					// relies on recorderOf returning a recorder whenever a value of 2 arrives.
					StreamedMediaInteractiveImpl.recorderOf(owner).stopTalking();
					break;
				}
			}
		}

        PlaceListener2(StreamedMediaInteractiveImpl owner) {
            this.owner = owner;
        }
	}
