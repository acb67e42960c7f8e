/*
 * Maps media controller events onto a numeric attribute and pushes it to the owning
 * StreamedMediaInteractiveImpl through its static setControllerAttribute: 1 while streaming, 2
 * while paused, 3 for any component state other than 1. Resume and pause events update the
 * attribute only when the controller's own state is 1, so a controller in another state keeps
 * whatever value stateChanged last set.
 */
package com.pelrara.sametime.streamedmedia.interactive;

import com.pelrara.sametime.streamedmedia.MediaController;
import com.pelrara.sametime.streamedmedia.event.MediaControllerAdapter;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

/**
	 * Listens to media controller events in order to update the attributes of the media controllers.
	 */
	class MediaControllerListener2 extends MediaControllerAdapter {

        private final StreamedMediaInteractiveImpl owner;

		public void streamResumed(MediaControllerEvent ev) {
            MediaController mediaController = (MediaController)ev.getSource();
            if (mediaController.getState() == 1)
			    StreamedMediaInteractiveImpl.setControllerAttribute(owner, ev.getSource(), 1);
		}

		public void streamPaused(MediaControllerEvent ev) {
            MediaController mediaController = (MediaController)ev.getSource();
            if (mediaController.getState() == 1)
                StreamedMediaInteractiveImpl.setControllerAttribute(owner, ev.getSource(), 2);
		}

		public void stateChanged(MediaControllerEvent ev) {
            int attribute;
            MediaController mediaController = (MediaController)ev.getSource();

            // Worked cases: component state 1 with a paused stream gives 2, state 1 with a running
            // stream gives 1, and any other component state gives 3 regardless of pausing.
            switch(ev.getComponentState()) {
                case 1:
                    if (mediaController.isStreamPaused())
                        attribute = 2;
                    else
                        attribute = 1;
                    break;
                default:
                    attribute = 3;
            }

			StreamedMediaInteractiveImpl.setControllerAttribute(owner, ev.getSource(), attribute);
		}

         MediaControllerListener2(StreamedMediaInteractiveImpl owner) {
            this.owner = owner;
        }
	}
