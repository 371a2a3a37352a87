/*
 * Builds the data-access objects for Site and SiteDlTime rows on one SQLite database. It registers
 * each object under its entity class, so the session's generic insert, update and delete calls
 * reach the matching object.
 */
package at.tbd.offlinebrowser.models;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig siteDaoConfig;
    private final DaoConfig siteDlTimeDaoConfig;
    private final SiteDao siteDao;
    private final SiteDlTimeDao siteDlTimeDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own copy of the config, so the identity scope set up next
        // belongs to this session alone.
        siteDaoConfig = daoConfigMap.get(SiteDao.class).clone();
        siteDaoConfig.initIdentityScope(type);

        siteDlTimeDaoConfig = daoConfigMap.get(SiteDlTimeDao.class).clone();
        siteDlTimeDaoConfig.initIdentityScope(type);

        siteDao = new SiteDao(siteDaoConfig, this);
        siteDlTimeDao = new SiteDlTimeDao(siteDlTimeDaoConfig, this);

        registerDao(Site.class, siteDao);
        registerDao(SiteDlTime.class, siteDlTimeDao);
    }
    
    /**
     * Empties both identity caches, so later loads read their rows from the database again.
     */
    public void clear() {
        siteDaoConfig.getIdentityScope().clear();
        siteDlTimeDaoConfig.getIdentityScope().clear();
    }

    public SiteDao getSiteDao() {
        return siteDao;
    }

    public SiteDlTimeDao getSiteDlTimeDao() {
        return siteDlTimeDao;
    }

}
