/*
 * Declares operations to record one game event or a list of events, and to request that recorded
 * events be uploaded.
 */
package com.google.android.gms.games;

import androidx.annotation.NonNull;

import java.util.List;

import t1.GameEvent;

public interface GameStatsClient {
   void recordEvent(@NonNull GameEvent event);

   void recordEvents(@NonNull List<GameEvent> events);

   void requestEventsUpload();
}
