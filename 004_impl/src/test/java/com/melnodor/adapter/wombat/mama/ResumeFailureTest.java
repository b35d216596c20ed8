/*
 * Checks that one resume failure blocks every later instance in the same JVM. Instance rf1 is
 * given a symbol list file that does not exist, so its resume logs a failure naming the file.
 * Instance rf2 is then built on the same publisher and goes through the same typecheck, init and
 * resume order. Its resume must log that 'default.rf1' failed and that it will not resume, so the
 * failure is remembered beyond the instance that hit it.
 */
package com.melnodor.adapter.wombat.mama;

import static com.melnodor.adapter.wombat.mama.Host.f;
import static com.melnodor.sb.DataType.STRING;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.adapter.wombat.mama.Host.Publisher;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Alone in its JVM: after a failed resume no instance there resumes. */
class ResumeFailureTest {
    @Test
    void aFailedResumeIsLoggedAndKeepsEveryLaterInstanceFromResuming(@TempDir Path dir) throws Exception {
        try (Host host = new Host()) {
            Publisher p = host.publisher("rf");
            WombatMamaInputAdapter a = host.adapter("rf1", p, f("wStr", STRING));
            // The file is only resolved inside the temporary directory and never created, so the
            // resume that reads it has to fail.
            a.setSymbolListFileName(dir.resolve("missing.txt").toString());
            host.typechecked(a);
            a.init();
            // Resume is where the symbol list is read, so the failure is logged here and not at
            // init.
            a.resumeOperator();
            assertTrue(host.log.stream().anyMatch(s -> s.contains("Resume failed") && s.contains("missing.txt")));
            WombatMamaInputAdapter b = host.adapter("rf2", p, f("wStr", STRING));
            host.typechecked(b);
            b.init();
            // rf2 itself has no bad settings; only the earlier failure of rf1 can keep it from
            // resuming.
            b.resumeOperator();
            assertTrue(host.log.stream().anyMatch(s -> s.contains("instance 'default.rf1' failed, will not resume")));
        }
    }
}
