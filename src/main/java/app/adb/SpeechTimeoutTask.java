/*
 * Runs one of several timeout and stop actions against a shared SpeechSession, chosen by taskType.
 * Types 0 to 2 cancel the session or report a timeout code. Type 3 either cancels or stops
 * listening and arms a final timeout. Type 4 and any other value run the session's resultCallback
 * when one is set. service must be set before run, because it is used unguarded.
 */
package app.adb;

import android.os.Handler;
import android.speech.SpeechRecognizer;

import java.lang.invoke.VarHandle;

public final class SpeechTimeoutTask implements Runnable {
   public final int taskType;
   public SpeechSession service;

   public SpeechTimeoutTask(int taskType) {
      this.taskType = taskType;
   }

   @Override
   public final void run() {
      int taskType = this.taskType;
      SpeechSession session = this.service;
      switch (taskType) {
         case 0:
            session.state.cancel();
            session.destroyRecognizer();
            return;
         case 1:
            session.handleResult("TIMEOUT");
            return;
         case 2:
            session.handleResult("FINAL_TIMEOUT");
            return;
         case 3:
            Handler handler = session.handler;
            SpeechState state = session.state;
            int phase;
            // The phase is read under the state's monitor, and the decision below uses that
            // snapshot.
            synchronized(state) {
               phase = state.phase;
            }

            if (phase == 1) {
               // In phase 1 the recognizer is destroyed only when state.cancel() returns true.
               if (state.cancel()) {
                  session.destroyRecognizer();
               }
            } else if (state.requestStop()) {
               // Stop listening and wait for the recognizer's final result.
               handler.removeCallbacks(session.startupTask);
               RunOnce runner = session.lock;
               // The follow-up is a type-4 task, so runOnce receives work that just invokes
               // resultCallback.
               SpeechTimeoutTask callbackTask = new SpeechTimeoutTask(4);
               callbackTask.service = session;
               VarHandle.storeStoreFence();
               runner.runOnce(callbackTask);

               try {
                  SpeechRecognizer recognizer = session.recognizer;
                  if (recognizer != null) {
                     recognizer.stopListening();
                  }

                  // Gives the recognizer 6000 ms to deliver its final result before timeoutTask
                  // fires.
                  handler.postDelayed(session.timeoutTask, 6000L);
               } catch (Exception ex) {
                  // Any failure while stopping is reported as the "CLIENT" result.
                  session.handleResult("CLIENT");
               }
            }
            break;
         case 4:
            ListeningStateTask callback = session.resultCallback;
            if (callback != null) {
               callback.run();
            }
            break;
         default:
            ListeningStateTask defaultCallback = session.resultCallback;
            if (defaultCallback != null) {
               defaultCallback.run();
            }
      }
   }
}
