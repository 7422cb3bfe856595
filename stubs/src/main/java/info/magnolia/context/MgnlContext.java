// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.context;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.api.JackrabbitWorkspace;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;

/**
 * Stands in for Magnolia's context: JCR sessions on one in-memory Jackrabbit repository. A
 * workspace is created on first use, and a thread keeps one session per workspace.
 */
public final class MgnlContext {

    private static Repository repository;
    private static final ThreadLocal<Map<String, Session>> SESSIONS = ThreadLocal.withInitial(HashMap::new);

    private MgnlContext() {
    }

    public static Session getJCRSession(String workspace) throws RepositoryException {
        Session session = SESSIONS.get().get(workspace);
        if (session == null || !session.isLive()) {
            session = login(workspace);
            SESSIONS.get().put(workspace, session);
        }
        return session;
    }

    /**
     * Ends the thread's context, as Magnolia does at the end of a request: its sessions log out,
     * and unsaved changes are dropped.
     */
    public static void release() {
        for (Session session : SESSIONS.get().values()) {
            session.logout();
        }
        SESSIONS.remove();
    }

    private static synchronized Session login(String workspace) throws RepositoryException {
        Repository repo = getRepository();
        // Every session logs in as admin, whichever request asks for it, while Magnolia opens a
        // web request's sessions with the rights of the logged-in user.
        SimpleCredentials admin = new SimpleCredentials("admin", "admin".toCharArray());
        Session defaultSession = repo.login(admin);
        try {
            if (!Arrays.asList(defaultSession.getWorkspace().getAccessibleWorkspaceNames()).contains(workspace)) {
                ((JackrabbitWorkspace) defaultSession.getWorkspace()).createWorkspace(workspace);
            }
        } finally {
            defaultSession.logout();
        }
        return repo.login(admin, workspace);
    }

    private static Repository getRepository() throws RepositoryException {
        if (repository != null) {
            return repository;
        }
        try (InputStream config = MgnlContext.class.getResourceAsStream("/info/magnolia/standin/repository.xml");
             Reader nodeTypes = new InputStreamReader(
                     MgnlContext.class.getResourceAsStream("/info/magnolia/standin/magnolia-nodetypes.cnd"), StandardCharsets.UTF_8)) {
            String home = Files.createTempDirectory("magnolia-repository").toString();
            RepositoryImpl created = RepositoryImpl.create(RepositoryConfig.create(config, home));
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                created.shutdown();
                FileUtils.deleteQuietly(new File(home));
            }));
            Session session = created.login(new SimpleCredentials("admin", "admin".toCharArray()));
            try {
                CndImporter.registerNodeTypes(nodeTypes, session);
            } finally {
                session.logout();
            }
            repository = created;
            return repository;
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException("Could not start the repository", e);
        }
    }
}
