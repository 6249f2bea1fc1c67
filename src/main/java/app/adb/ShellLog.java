/*
 * Keeps a bounded, synchronized queue of shell output for a consumer that drains it with poll.
 * Text lines are redacted and truncated before they are stored. Byte chunks are copied, and
 * consecutive prompts collapse into one. Cursor moves accumulate into a single pending entry that
 * poll releases in clamped steps. Every method that touches the queue locks the same instance.
 */
package app.adb;

import java.util.ArrayDeque;

public final class ShellLog {
        public ArrayDeque chunks = new ArrayDeque();

        /**
         * Turns null into an empty string and turns CR, LF and tab into spaces. Values of token,
         * signature and id keys are masked; for example, signature: abc becomes
         * signature=[redacted]. Email-like text and GPA order numbers are also replaced, and the
         * result is cut to 700 characters.
         */
        public static String sanitize(String text) {
            if (text == null) return "";
            String single = text.replaceAll("[\r\n\t]", " ");
            String redacted = single.replaceAll("(?i)(purchase[_ -]?token|signature|order[_ -]?id|account[_ -]?id|obfuscatedAccountId)\\s*[:=]\\s*(\"[^\"]*\"|'[^']*'|[^ ,;]+)", "$1=[redacted]");
            redacted = redacted.replaceAll("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+", "[email]");
            redacted = redacted.replaceAll("GPA\\.[0-9.-]+", "[order]");
            return redacted.substring(0, Math.min(700, redacted.length()));
        }

        public synchronized void append(String item) {
            chunks.addLast(sanitize(item));
            while (chunks.size() > 80) chunks.removeFirst();
        }

        public synchronized void addChunk(boolean prompt, byte[] bytes) {
            // A new prompt chunk replaces a prompt that is still waiting at the tail, so repeated
            // prompts leave only the latest.
            if (prompt && !chunks.isEmpty()) {
                OutputChunk last = (OutputChunk) chunks.peekLast();
                if (last.prompt) chunks.removeLast();
            }
            OutputChunk c = new OutputChunk();
            // The clone lets the caller reuse its array without altering what is already queued.
            c.bytes = bytes.clone();
            c.prompt = prompt;
            chunks.addLast(c);
        }

        public synchronized void addCursorMove(int deltaX, int deltaY) {
            // A zero move is ignored. A nonzero move either starts a new movement entry or merges
            // into a movement entry at the tail.
            if (deltaX == 0 && deltaY == 0) return;
            OutputChunk last = (OutputChunk) chunks.peekLast();
            if (last == null || last.bytes != null) {
                OutputChunk c = new OutputChunk();
                c.bytes = null;
                c.prompt = false;
                c.pendingX = deltaX;
                c.pendingY = deltaY;
                chunks.addLast(c);
            } else {
                last.pendingX += deltaX;
                last.pendingY += deltaY;
                // A move that exactly cancels the pending one, such as +5 followed by -5, removes
                // the entry entirely.
                if (last.pendingX == 0 && last.pendingY == 0) chunks.removeLast();
            }
        }

        public byte[] poll() {
            synchronized (this) {
                OutputChunk chunk = (OutputChunk) chunks.peekFirst();
                if (chunk == null) return null;
                // Byte chunks are returned whole, and null means the queue is empty.
                if (chunk.bytes != null) {
                    chunks.removeFirst();
                    return chunk.bytes;
                }

                // Pending movement is sent in steps of at most 127 per axis.
                int x = (int) Math.max(-127, Math.min(127, chunk.pendingX));
                int y = (int) Math.max(-127, Math.min(127, chunk.pendingY));
                // With pendingX 300, successive polls return steps of 127, 127 and then 46, while
                // the entry stays at the head.
                chunk.pendingX -= x;
                chunk.pendingY -= y;
                // The entry leaves the queue only once both axes have been drained to zero.
                if (chunk.pendingX == 0 && chunk.pendingY == 0) chunks.removeFirst();
                return ProcessParser.packBytes(0, x, y, 0);
            }
        }
    }
