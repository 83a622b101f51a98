/*
 * Interface for receiving one audio frame at a time; TrroRemoteImpl implements it and forwards
 * each frame to the native audio send.
 */
package com.tencent.trro;

import com.tencent.trro.api.TrroCloudDef;

public interface AudioFrameSink {
    void onAudioFrame(TrroCloudDef.TRROAudioFrame frame);
}
