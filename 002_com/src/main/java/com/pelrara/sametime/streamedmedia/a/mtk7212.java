package com.pelrara.sametime.streamedmedia.a;

/** The log target that broadcast.AuthInfo names: its diagnostics are kept under this class's name. */
public class mtk7212 {
}
