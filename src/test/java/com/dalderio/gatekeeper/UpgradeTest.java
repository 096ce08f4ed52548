/*
 * Sends upgrade commands into a registered gatekeeper's session and checks the upgrade folder and
 * the captured log output. Components are served from the test server's components folder. A
 * download is written under upgrade/ with a .pending file holding its version, and doUpgrade
 * appears only after the session ends. A missing file triggers the download back-off and, after
 * repeated failures, cancellation.
 */
package com.dalderio.gatekeeper;

import static com.dalderio.gatekeeper.Fixture.admin;
import static com.dalderio.gatekeeper.Fixture.await;
import static com.dalderio.gatekeeper.Fixture.key;
import static org.assertj.core.api.Assertions.assertThat;

import com.dalderio.util.RssUtil;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** Component upgrades over the SSH forward, pending components, doUpgrade and the download back-off. */
@ExtendWith(OutputCaptureExtension.class)
class UpgradeTest {

    @Test
    void upgradeDownloadsPendsQueuesAndBacksOff(CapturedOutput output) throws Exception {
        Fixture f = new Fixture("");
        Files.writeString(Fixture.serverDir.resolve("components/agent-2.0.zip"), "agent 2.0");
        Files.writeString(Fixture.serverDir.resolve("components/viewer-2.2.zip"), "viewer 2.2");
        // 2.0 is listed as ignored, yet the agent 2.0 upgrade is still downloaded, and a warning
        // is logged.
        f.write("ignoreUpgrades.properties", "ignoredVersions=1.9,2.0\n");
        ServerCommandsTest.register(f, key(9));
        String send = "/admin/send?key=" + key(9);
        admin(send, "sessionStart");
        admin(send, "upgrade serverComponentVersion=2.0 components=agent:2.0:agent-2.0.zip,viewer:2.1:viewer-2.1.zip");
        await(30, () -> f.read("upgrade/agent.pending").equals("2.0"));
        assertThat(f.read("upgrade/agent")).isEqualTo("agent 2.0");
        assertThat(f.dir.resolve("upgrade/viewer.pending")).doesNotExist();
        assertThat(output).contains("marked as 'ignore', but the server has issued an upgrade anyway: 2.0");
        // doUpgrade must not be written during the first 12 seconds of the session.
        RssUtil.sleep(12000);
        assertThat(f.dir.resolve("upgrade/doUpgrade")).doesNotExist();
        admin(send, "sessionEnd");
        await(40, () -> Files.exists(f.dir.resolve("upgrade/doUpgrade")));
        // Splitting on the download message gives two parts, so the agent file was downloaded
        // exactly once.
        assertThat(output.toString().split("Downloading upgrade file: agent-2.0.zip", -1)).hasSize(2);

        admin(send, "upgrade serverComponentVersion=3.0 components=viewer:3.0:viewer-3.0.zip");
        // viewer-3.0.zip is not on the server, so the download gets HTTP 404, the throttler enters
        // back-off and no file is left behind.
        await(40, () -> output.toString().contains("Download of viewer-3.0.zip failed with HTTP 404"));
        assertThat(f.context.getBean(DownloadThrottler.class).isOnDownloadBackOff(System.currentTimeMillis())).isTrue();
        assertThat(f.dir.resolve("upgrade/viewer-3.0.zip")).doesNotExist();
        // The test allows up to 100 seconds for the failure limit to cancel the download.
        await(100, () -> output.toString().contains("Cancelling upgrade download after max download failures"));
        // A command written as the visit hangs up is lost, so it waits for the next visit.
        await(20, () -> !admin("/admin/sessions", null).contains(key(9)));
        // viewer-2.2.zip is on the server, so this upgrade is downloaded and pended once the
        // session runs again.
        admin(send, "upgrade serverComponentVersion=3.0 components=viewer:2.2:viewer-2.2.zip");
        await(30, () -> f.read("upgrade/viewer.pending").equals("2.2"));
        f.stop();
    }
}
