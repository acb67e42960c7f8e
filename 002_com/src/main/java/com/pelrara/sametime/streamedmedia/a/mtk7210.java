package com.pelrara.sametime.streamedmedia.a;

/** The log target that broadcast.RtspStreamSource names: its diagnostics are kept under this class's name. */
public class mtk7210 {
}
