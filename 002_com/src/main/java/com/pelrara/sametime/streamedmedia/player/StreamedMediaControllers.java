package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.AudioController;
import com.pelrara.sametime.streamedmedia.AudioDeviceInfo;
import com.pelrara.sametime.streamedmedia.DataController;
import com.pelrara.sametime.streamedmedia.VideoController;
import com.pelrara.sametime.streamedmedia.VideoDeviceInfo;
import com.pelrara.sametime.streamedmedia.AudioDeviceDriver;
import com.pelrara.sametime.streamedmedia.ChatController;
import com.pelrara.sametime.streamedmedia.QuestionController;
import com.pelrara.sametime.streamedmedia.PlayerManager;
import com.pelrara.sametime.streamedmedia.RecorderSinkListener;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;
import com.pelrara.sametime.streamedmedia.VideoView;
import com.pelrara.sametime.streamedmedia.VideoSink;

import java.util.Vector;

/**
 * Owns one player per facility, all built in the constructor, and passes each call straight to
 * that player without keeping any state of its own.
 */
public class StreamedMediaControllers implements PlayerManager

{

    private StreamAudioPlayer audioPlayer = null;

    private VideoPlayer videoPlayer;

    private DataPlayer dataPlayer;

    private ChatPlayer sharingPlayer;

    private URLPlayer urlPlayer;

    private QuestionPlayer applicationPlayer;

    /**
     * Holds only the audio and video players. It is handed to the audio player when a device is
     * selected.
     */
    private Vector controllers;

    /**
     * Returns the controller of the application player.
     */
    public QuestionController getApplicationController()
    {
        return applicationPlayer.getController();
    }

    /**
     * Passes data to the application player.
     *
     * @param data the application data
     */
    public void sendApplicationData(byte[] data)
    {
        applicationPlayer.setData(data);
    }

    /**
     * The facility event hooks here and below ignore their argument.
     */
    public void onApplicationEvent(RecorderSinkListener s)
    {
        //TODO:FACILITY unsupported
    }

    /**
     * Sets a PlayerSinkListener for the application facility.
     */
    public void setApplicationSink(PlayerSinkListener ps)
    {
        applicationPlayer.setSink(ps);
    }

    /**
     * Sets the source PlayerSinkListener of the application player.
     */
    public void clearApplicationSink(PlayerSinkListener source)
    {
        applicationPlayer.setSource(source);
    }

    /**
     * Closes the application player.
     */
    public void startApplication()
    {
        applicationPlayer.close();
    }

    /**
     * Opens the application player.
     */
    public void setApplicationState(int connstate)
    {
        applicationPlayer.open(connstate);
    }

    /**
     * Returns the controller of the URL player.
     */
    public VideoView getUrlController()
    {
        VideoView rval = urlPlayer.getController();
        return rval;
    }

    /**
     * Sets the key of the URL player.
     *
     * @param data the key data
     */
    public void sendUrlData(byte[] data)
    {
        // For the URL and video players, a key, sink or source set while the player is closed is
        // stored and applied on the next open.
        urlPlayer.setKey(data);
    }

    public void onUrlEvent(RecorderSinkListener s)
    {
        //TODO:FACILITY unsupported
    }

    /**
     * Sets a PlayerSinkListener for the URL facility.
     */
    public void setUrlSink(PlayerSinkListener ps)
    {
        urlPlayer.setSink(ps);
    }

    /**
     * Sets the source PlayerSinkListener of the URL player.
     */
    public void clearUrlSink(PlayerSinkListener source)
    {
        urlPlayer.setSource(source);
    }

    /**
     * Closes the URL player.
     */
    public void startUrl()
    {
        urlPlayer.close();
    }

    /**
     * Opens the URL player.
     */
    public void setUrlState(int connstate)
    {
        urlPlayer.open(connstate);
    }

    /**
     * Returns the controller of the sharing player.
     */
    public ChatController getSharingController()
    {
        return sharingPlayer.getStreamController();
    }

    /**
     * Passes data to the sharing player.
     *
     * @param data the sharing data
     */
    public void sendSharingData(byte[] data)
    {

        sharingPlayer.setInitData(data);


    }

    public void onSharingEvent(RecorderSinkListener s)
    {
        //TODO:FACILITY unsupported
    }

    /**
     * Sets a PlayerSinkListener for the Sharing facility.
     */
    public void setSharingSink(PlayerSinkListener ps)
    {
        sharingPlayer.setPrimaryStream(ps);
    }

    /**
     * Sets the secondary PlayerSinkListener of the sharing player.
     */
    public void clearSharingSink(PlayerSinkListener source)
    {
        sharingPlayer.setSecondaryStream(source);
    }

    /**
     * Closes the sharing player.
     */
    public void startSharing()
    {

        sharingPlayer.close();

    }

    /**
     * Opens the sharing player.
     */
    public void setSharingState(int streamtype)
    {

        sharingPlayer.open(streamtype);

    }

    /**
     * Returns the controller of the data player.
     */
    public DataController getDataController()
    {

        return dataPlayer.getDataController();

    }

    /**
     * Passes data to the data player.
     *
     * @param data the data
     */
    public void sendData(byte[] data)
    {

        dataPlayer.setInitData(data);



    }

    public void onDataEvent(RecorderSinkListener s)
    {
        //TODO:FACILITY unsupported
    }

    /**
     * Sets a PlayerSinkListener for the data facility.
     */
    public void setDataSink(PlayerSinkListener ps)
    {

        dataPlayer.setPrimaryStream(ps);

    }

    /**
     * Sets the secondary PlayerSinkListener of the data player.
     */
    public void clearDataSink(PlayerSinkListener source)
    {

        dataPlayer.setSecondaryStream(source);

    }

    /**
     * Closes the data player.
     */
    public void startData()
    {
        dataPlayer.close();
    }

    /**
     * Opens the data player.
     */
    public void setDataState(int streamtype)
    {
        dataPlayer.open(streamtype);
    }

    /**
     * Returns the controller of the video player.
     */
    public VideoController getVideoController()
    {
        return videoPlayer.getController();
    }

    /**
     * Sets the key of the video player.
     *
     * @param data the key data
     */
    public void sendVideoData(byte[] data)
    {
        videoPlayer.setKey(data);
    }

    public void onVideoEvent(RecorderSinkListener s)
    {
        //TODO:FACIIITY unsupported
    }

    /**
     * Sets a PlayerSinkListener for the video facility.
     */
    public void setVideoSink(PlayerSinkListener ps)
    {
        videoPlayer.setSink(ps);
    }

    /**
     * Sets the source PlayerSinkListener of the video player.
     */
     public void clearVideoSink(PlayerSinkListener source)
    {
        videoPlayer.setSource(source);
    }

    /**
     * Closes the video player.
     */
    public void startVideo()
    {
        videoPlayer.close();
    }

    /**
     * Opens the video player.
     */
    public void openVideo(VideoDeviceInfo videoDevice, int ivideoDevice)
    {
        videoPlayer.open(videoDevice, ivideoDevice);
    }

    /**
     * Returns the list of video devices.
     *
     * @return  a list of video devices.
     */
    public VideoDeviceInfo[] getVideoDevices()
    {
        return videoPlayer.getVideoDevices();
    }

    /**
     * Returns the controller of the audio player.
     */
    public AudioController getAudioController()
    {

        return audioPlayer.getAudioController();

    }

    /**
     * Passes data to the audio player.
     *
     * @param data the audio data
     */
    public void sendAudioData(byte[] data)
    {
        audioPlayer.setInitData(data);
    }

    public void onAudioEvent(RecorderSinkListener s)
    {
        //TODO:FACILITY unsupported
    }

    /**
     * Sets a PlayerSinkListener for the audio facility.
     */
    public void setAudioSink(PlayerSinkListener ps)
    {
        audioPlayer.setPrimaryStream(ps);
    }

    /**
     * Sets the secondary PlayerSinkListener of the audio player.
     */
    public void clearAudioSink(PlayerSinkListener source)
    {
        audioPlayer.setSecondaryStream(source);

    }

    /**
     * Closes the audio player.
     */
    public void startAudio()
    {
        audioPlayer.close();
    }

    /**
     * Opens the audio player with the given device.
     *
     * @return Returns the DeviceInfo object returned by the audio player.
     */
    public AudioDeviceInfo selectAudioDevice(AudioDeviceInfo audioDevice, int iDevice)
    {
        // The controllers list passed here holds the audio and video players.
        return audioPlayer.open(audioDevice, iDevice, controllers);
    }

    /**
     * Returns the list of audio devices of the audio player.
     *
     * @return  a list of audio devices.
     */
    public AudioDeviceInfo[] getAudioDevices()
    {
        return audioPlayer.getDevices();
    }

    /**
     * Stops the streams of the audio and video players.
     */
    public void stop()
    {
        // Only the audio and video players are affected; the data, sharing, URL and application
        // players are not touched.
        audioPlayer.RAPpauseStream();
        videoPlayer.RAPpauseStream();
    }

    /**
     * Closes the audio and video players.
     */
    public void close()
    {
        // As with stop, only the audio and video players are closed.
        audioPlayer.close();
        videoPlayer.close();
    }

    /**
     * Each player is built once here, and the fields keep it for the object's whole life.
     */
    public StreamedMediaControllers(AudioDeviceDriver audioMixer,
                                    VideoSink videoDevice)
    {

        videoPlayer = null;
        dataPlayer = null;
        sharingPlayer = null;
        urlPlayer = null;
        applicationPlayer = null;

        controllers = new Vector();
        audioPlayer = new StreamAudioPlayer(audioMixer);
        videoPlayer = new VideoPlayer(videoDevice);
        dataPlayer = new DataPlayer();
        sharingPlayer = new ChatPlayer();
        urlPlayer = new URLPlayer();
        applicationPlayer = new QuestionPlayer();

        // Only these two players are placed in the list.
        controllers.addElement(audioPlayer);
        controllers.addElement(videoPlayer);

    }

    /**
     * Builds the same players with null audio and video devices. The video player's close skips
     * closing a null device.
     */
    public StreamedMediaControllers() {

        videoPlayer = null;
        dataPlayer = null;
        sharingPlayer = null;
        urlPlayer = null;
        applicationPlayer = null;

        controllers = new Vector();
        audioPlayer = new StreamAudioPlayer(null);
        videoPlayer = new VideoPlayer(null);
        dataPlayer = new DataPlayer();
        sharingPlayer = new ChatPlayer();
        urlPlayer = new URLPlayer();
        applicationPlayer = new QuestionPlayer();

        controllers.addElement(audioPlayer);
        controllers.addElement(videoPlayer);
    }
}
