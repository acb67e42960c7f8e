/*
 * Pairs two RtspStreamSources on consecutive track ids of one RtspClient, both reporting the same
 * stream id, channel and callback. With baseIndex 4 they register on tracks 4 and 5. A failure
 * during creation becomes a StreamedMediaException. close closes whichever of the inherited
 * primarySource and secondarySource fields is set.
 */
package com.pelrara.sametime.streamedmedia.broadcast;

import com.pelrara.sametime.diagnostics.Diagnostic;

public class TcpStreamReceiver extends com.pelrara.sametime.streamedmedia.broadcast.StreamSource {
    public int getBaseIndex() {
        return baseIndex;
    }

    /**
     * Each source's close removes its registration from the client.
     */
    public void close() {
        if (null != primarySource)
            ((RtspStreamSource)primarySource).close();

        if (null != secondarySource)
            ((RtspStreamSource)secondarySource).close();
    }

    public TcpStreamReceiver(RtspClient registry, int baseIndex, Integer streamId, int channel, BroadcastComponent callback) throws com.pelrara.sametime.streamedmedia.StreamedMediaException {
        this.baseIndex = baseIndex;
        // If either construction throws, both fields are cleared, and the exception is replaced by
        // a StreamedMediaException with a fixed message.
        try {
            primarySource = new RtspStreamSource(registry, this.baseIndex, streamId, channel, callback);
            secondarySource = new RtspStreamSource(registry, this.baseIndex+1, streamId, channel, callback);
        } catch (Exception _ex) {
            log.info("STRTSPStreamSourcePair: unable to create RTSP stream sources");
            String s = "Unable to create STRTSPStreamSourcePair";
            primarySource = null;
            secondarySource = null;
            throw new com.pelrara.sametime.streamedmedia.StreamedMediaException(s);
        }
    }

    public int baseIndex = 0;
    private static Diagnostic log = Diagnostic.getDiagnostic((TcpStreamReceiver.logTarget == null ? (TcpStreamReceiver.logTarget = loadClass("com.pelrara.sametime.streamedmedia.a.mtk7211")) : TcpStreamReceiver.logTarget).getName());
    static Class logTarget;
    static Class loadClass(String s) {
        try { return Class.forName(s); }
        catch( ClassNotFoundException ex ) { throw new NoClassDefFoundError( ex.getMessage() ); }
    }
}
