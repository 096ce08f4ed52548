/*
 * Serves GET /getlogs by streaming a zip of installation files straight into the HTTP response.
 * The constructor makes sure the configured contextDir ends in a separator. On each request that
 * directory is resolved into an absolute bin folder and an install folder, which are registered as
 * the SLINKGK_BIN and SLINKGK replacements for the placeholders in fileList. The pattern list and
 * the response stream are then handed to ScUtil, and any failure is logged and rethrown.
 */
package com.dalderio.gatekeeper.web.controllers;

import com.dalderio.util.RssUtil;
import com.dalderio.util.classic.LogArchiver;
import com.dalderio.util.classic.ScUtil;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * <p>Downloads current installation logs.</p>
 *
 */
@Controller
class GetLogController {

    private static final Logger LOG = LoggerFactory.getLogger(GetLogController.class);

    /**
     * The ${SLINKGK_BIN} and ${SLINKGK} placeholders are replaced with the paths registered on the
     * archiver in sendZipFile; the same array serves every request and is not modified here.
     */
    private final String[] fileList = {
            "${SLINKGK_BIN}/*.properties",
            "${SLINKGK_BIN}/sitecode",
            "${SLINKGK_BIN}/VERSION.TXT",
            "${SLINKGK_BIN}/.khf",
            "${SLINKGK_BIN}/.rk",
            "${SLINKGK_BIN}/.ck",
            "${SLINKGK_BIN}/*.log",
            "${SLINKGK}/*.log",
            "${SLINKGK}/logs/*",
            "${SLINKGK_BIN}/ftpd/log/*.log",
            "${SLINKGK_BIN}/upgrade/*.log",
            "${SLINKGK_BIN}/apps/*/*",
            "${SLINKGK}/.vnc/*.log",
            "${SLINKGK_BIN}/archived/*.gz",
            "${SLINKGK_BIN}/archived/*.log"
    };

    private final String contextDir;

    GetLogController(@Value("${contextDir}") String contextDir) {
        this.contextDir = RssUtil.appendFileSeparator(contextDir);
    }

    @GetMapping(value = "/getlogs")
    void doGet(HttpServletRequest req, HttpServletResponse res) {
        // The log line runs only after the archive has been written, because sendZipFile throws on
        // any failure.
        sendZipFile(req, res);
        LOG.info("Logs downloaded from: {}", req.getRemoteAddr());
    }

    private void sendZipFile(HttpServletRequest req, HttpServletResponse res) {

        // The content type and Content-Disposition must be set before anything is written to the
        // output stream, since headers cannot change once the body is committed.
        res.setContentType("application/zip");

        // The name uses only the server's local date, so two downloads on the same day get the
        // same filename.
        String fn = "logs_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".zip";

        res.setHeader("Content-Disposition", "attachment; filename=" + fn);

        try {
            LogArchiver archiver = new LogArchiver("");

            final String contextDirSanitized = Paths.get(contextDir).toAbsolutePath().toString();
            // a relative context dir leaves a trailing separator and "." on the absolute path; strip both
            final String binFolder = contextDirSanitized.endsWith(".") ? contextDirSanitized.substring(0, contextDirSanitized.length() - 2) : contextDirSanitized;

            String installFolder;

            // On Windows the install folder is two levels above contextDir, elsewhere one level;
            // for example, a contextDir of /opt/gk/bin/ gives /opt/gk. A contextDir with too few
            // parent levels makes getParent return null and ends in the catch block.
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                installFolder = Paths.get(contextDir).toAbsolutePath().getParent().getParent().toString();
            } else {
                installFolder = Paths.get(contextDir).toAbsolutePath().getParent().toString();
            }

            archiver.setBaseDir(installFolder);
            archiver.addReplacePathMaps("SLINKGK_BIN", binFolder);
            archiver.addReplacePathMaps("SLINKGK", installFolder);

            ScUtil.writeLogArchiveToOutputStream(archiver, this.fileList, res.getOutputStream());
            RssUtil.closeStream(res.getOutputStream());

        } catch (Throwable t) {
            // Catching Throwable means that Errors, as well as exceptions, are logged and wrapped.
            LOG.error("", t);
            // The failure reaches the client as an error, not as a short archive.
            throw new IllegalStateException("Log archive failed", t);
        }
    }
}
