package app.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import app.enigma2.AppSettings;
import app.billing.ProfilePreferences;

import app.util.MessageUtils;
import h.a.a.a.d.b;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static b cachedHelperS = null;
	public static Integer cachedDays = null;

	public SQLiteDatabase database;

	public Set<String> knownNames = new HashSet<>();


    /**
     * Requires database to be set and open. Both writes share one transaction, so the movies row
     * and the cover row are committed together. The method takes ownership of thumb and recycles
     * it, so the caller must not draw it afterwards.
     */
    public void updateCover(String serviceRef, Bitmap thumb, Bitmap cover)
    {

        database.beginTransaction();
        ContentValues values = new ContentValues();
        byte[] coverhq = null;

        // With a null thumb, coverhq stays null. The movies cover is then cleared, and with HQ on,
        // a cover row is inserted with a null coverhq.
        if (thumb != null)
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 does not change the output.
            thumb.compress(Bitmap.CompressFormat.PNG, 100, stream);
            coverhq = stream.toByteArray();
        }
        values.put("cover", coverhq);
        String wc = "servicereffile = ?";
        // The row is matched on servicereffile. If no row matches, nothing changes and no error is
        // raised. The cover table below is keyed by the same cleaned reference.
        database.update("movies", values, wc, new String[] { cleanBouquetRef(serviceRef) });


        ProfilePreferences ps = ProfilePreferences.getInstance();
        String check_use_cover_hq = ps.resolveKey("check_use_cover_hq");
        boolean downloadHQ = ps.getPrefs().getBoolean(check_use_cover_hq, false);

        // Also keep the image in the separate cover table when HQ covers are enabled
        if (downloadHQ) {
            values = new ContentValues();
            values.put("serviceref", cleanBouquetRef(serviceRef));

            values.put("coverhq", coverhq);

            // Each call adds a new row, and earlier rows for the same reference stay in place.
            database.insert("cover", null, values);
        }

        database.setTransactionSuccessful();
        database.endTransaction();

        // Recycling comes only after compress, which needs the pixels.
        if (thumb != null)
        {
            if (!thumb.isRecycled())
                thumb.recycle();
        }
    }

	// Method to create initial database tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL("create table picons(_id integer primary key autoincrement, timestamp text, serviceid text,picon blob);");
			db.execSQL("CREATE INDEX picons_serviceref_idx ON picons(serviceid);");

			db.execSQL("create table timer(_id integer primary key autoincrement, timestamp text, start text,startprepare text,end text,duration integer,eit text,title text,description text,description_extended text,serviceref text,servicename text,location text,tags text,logentries text,filename text,nextactivation text,firsttryprepare text,cancelled text,toggledisabledimg text,disabled integer,justplay integer,alwayszap integer,newmarker integer,afterevent integer,backoff integer,state integer,repeated integer,dontsave integer,toggledisabled integer, vps integer,vpsoverwrite integer,vpstime text,autotimer text,offset_start integer,offset_end integer,movie integer,pid integer);");
			db.execSQL("create table autotimer(_id integer primary key autoincrement, timestamp text, aid text,title text,after text,afterevent text,before text,counter text,counterformat text,encoding text,timerfrom text,lastactivation text,lastbegin text,left text,location text,offset text,searchcase text,searchtype text,timerto text,avoidduplicate integer,justplay integer,maxduration integer,overridealtern integer,searchduplicatedesc integer,endtime integer,bouquets text,exclude text,enabled integer,series integer,vps integer,include text,servicerefs text,tags text, match text,link integer,pid integer);");
			db.execSQL("create table bouquets(_id integer, bouquetid text, title text,pid integer, pos integer);");
			db.execSQL("create table provider(_id integer, ref text, title text,radio integer, pid integer);");
			db.execSQL("create table provider_services(_id integer, ref text, title text,prov_id integer, radio integer, pid integer);");
			db.execSQL("create table services(_id integer primary key autoincrement, serviceref text, servicename text, bqid integer, bouquet text, pid integer, altserviceref text, piconurl text, svcid text, epgurl text, pos integer);");
			db.execSQL("create table events(_id integer primary key autoincrement, timestamp text, start text,end text,duration integer,currenttime text,title text,description text,serviceref text,eventid text,servicename text,bouquet text,nextevent_title text,description_extended text,nextevent integer, sortorder integer, movie integer, sr integer, genre integer, timer integer, pid integer);");
			db.execSQL("CREATE INDEX events_serviceref_idx ON events(serviceref);");
			db.execSQL("CREATE INDEX events_sort_idx ON events(sortorder);");
			db.execSQL("create table locations(_id integer, title text, pid integer, enabled integer, name text);");
			db.execSQL("create table search(_id integer primary key autoincrement, timestamp text, start text,end text,duration integer,currenttime text,title text,description text,serviceref text,eventid text,servicename text,nextevent_title text,bouquet text,description_extended text,nextevent integer);");

			// Services with no events keep one row, because events.start is NULL after the outer
			// join. Events for the same serviceref in another bouquet are filtered out. A service
			// in bouquet A whose events are all tagged bouquet B gets no row at all. events.pid is
			// renamed pid_events so it does not clash with services.pid.
			db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");

			db.execSQL("CREATE INDEX events_start_idx ON events(start);");
			db.execSQL("CREATE INDEX events_end_idx ON events(end);");
			db.execSQL("CREATE INDEX services_serviceref_idx ON services(serviceref);");


			db.execSQL("create table movies(_id integer primary key autoincrement, timestamp text, title text,serviceref text,servicereffile text,servicename text,description text,tags text, descriptionext text,newmarker integer,seen integer,seenpercent integer,time text,length integer,file text,location text,size integer,pid2 integer,genre integer, grouptitle text, pid integer, cover blob);");
			db.execSQL("create table tags(_id integer primary key autoincrement, timestamp text, tagname text);");
			db.execSQL("create table searchrequests(_id integer primary key autoincrement, timestamp text, fulltext integer,title text,dt_from text,lastbegin text,dt_to text,endtime integer,bouquets text,exclude text,enabled integer,type integer,include text,servicerefs text,match text,pid integer);");
			db.execSQL("create table servicechannels(_id integer primary key autoincrement, serviceid text, servicename text,channel text, bqid integer);");
			db.execSQL("CREATE INDEX servicechannels_idx ON servicechannels(servicename);");

			db.execSQL("CREATE INDEX movies_title_idx ON movies(title);");
			db.execSQL("CREATE INDEX movies_time_idx ON movies(time);");
			db.execSQL("CREATE INDEX movies_location_idx ON movies(location);");

			db.execSQL("CREATE INDEX timer_title_idx ON timer(title);");

			db.execSQL("CREATE INDEX timer_serviceref_idx ON timer(serviceref);");
			db.execSQL("CREATE INDEX epg_title_idx ON events(title);");

			db.execSQL("create table cover(_id integer primary key autoincrement, timestamp text, serviceref text,coverhq blob);");
			db.execSQL("CREATE INDEX cover_svcref_idx ON cover(serviceref);");

			db.execSQL("create table searchhistory(_id integer, title text);");
			db.execSQL("create table default_services(_id integer primary key autoincrement, serviceref text,player text,aspect integer,hw integer,audio integer,delay integer, subtitle integer);");
			db.execSQL("CREATE INDEX default_svcs_svcref_idx ON default_services(serviceref);");

			// Titles double as _id. UNION drops duplicates, so a title found in events and movies
			// yields one row. Service names are mixed in under the column name title.
			db.execSQL("create view view_search_suggestions AS SELECT DISTINCT(title) as _id, title FROM events WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM movies WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM timer WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM provider_services WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM searchhistory WHERE title IS NOT NULL UNION SELECT DISTINCT(servicename) as _id, servicename as title FROM services WHERE servicename IS NOT NULL;");
			// Provider services with no provider get a NULL bouquet and bqid 1000. This lets them
			// sit beside real bouquet services in one list.
			db.execSQL("create view view_services AS SELECT _id,ref as serviceref, title,NULL AS bouquet,1000 AS bqid FROM provider_services WHERE prov_id IS NULL UNION SELECT _id,serviceref, servicename as title,bouquet,bqid FROM services;");

			db.execSQL("CREATE INDEX evt_bq_idx ON events(bouquet);");

			db.execSQL("create table keyvalue(_id integer primary key autoincrement, type text, key text, key2 text, value text);");
			db.execSQL("create table iptv_list(_id integer primary key autoincrement, name text, url text,user text,pass text,split_groups integer, combine integer, listid integer, update_interval integer);");
			db.execSQL("create table iptv_groups(_id integer primary key autoincrement, name text, enabled integer,pos integer,listid integer,groupid integer);");
			db.execSQL("create table iptv_channels(_id integer primary key autoincrement, name text, tvg_name text, tvg_id text, url text, piconurl text, enabled integer,pos integer,fav_link integer,channel_id integer,group_id integer);");
			db.execSQL("create table iptv_epg(_id integer primary key autoincrement, name text, timezone text, url text, enabled integer,channelid integer);");
			db.execSQL("create table iptv_m3u(name text, tvg_name text, tvg_id text, group_name text, svc_name text, url text, logo text,epg text);");
			db.execSQL("CREATE INDEX iptv_channel_grp_idx ON iptv_m3u(group_name);");

		} catch (Exception e) {
			MessageUtils.appendExceptionAndReport(e, new StringBuilder("ERROR on creating database "), false, false, false);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		AppSettings.log("DatabaseHelper: Upgrading database from version " + oldV + " to " + newV, false, false, false);
		try {
			// Apply every schema change introduced after the old version
			if (oldV < 63) {
				// Dropping and recreating discards every existing row of this table. The same
				// holds for locations and autotimer below.
				db.execSQL("DROP TABLE IF EXISTS tags");
				db.execSQL("create table tags(_id integer primary key autoincrement, timestamp text, tagname text);");
			}
			if (oldV < 73) {
				db.execSQL("DROP TABLE IF EXISTS locations");
				db.execSQL("create table locations(_id integer, title text, pid integer, enabled integer, name text);");
			}
			if (oldV < 74) {
				db.execSQL("ALTER TABLE services ADD altserviceref text");
			}
			if (oldV < 75) {
				db.execSQL("DROP TABLE IF EXISTS autotimer");
				db.execSQL("create table autotimer(_id integer primary key autoincrement, timestamp text, aid text,title text,after text,afterevent text,before text,counter text,counterformat text,encoding text,timerfrom text,lastactivation text,lastbegin text,left text,location text,offset text,searchcase text,searchtype text,timerto text,avoidduplicate integer,justplay integer,maxduration integer,overridealtern integer,searchduplicatedesc integer,endtime integer,bouquets text,exclude text,enabled integer,series integer,vps integer,include text,servicerefs text,tags text, match text,link integer,pid integer);");
			}
			if (oldV < 76) {
				db.execSQL("ALTER TABLE movies ADD tags text");
			}
			if (oldV < 77) {
				db.execSQL("ALTER TABLE events ADD movie text");
			}
			if (oldV < 80) {
				db.execSQL("ALTER TABLE timer ADD movie text");
			}

			if (oldV < 81) {
				db.execSQL("CREATE INDEX timer_title_idx ON timer(title);");
				db.execSQL("CREATE INDEX epg_title_idx ON events(title);");
			}
			if (oldV < 83) {
				db.execSQL("ALTER TABLE events ADD timer text");
			}

			if (oldV < 84) {
				db.execSQL("CREATE INDEX timer_serviceref_idx ON timer(serviceref);");
			}

			if (oldV < 86) {
				db.execSQL("create table cover(_id integer primary key autoincrement, timestamp text, serviceref text,coverhq blob);");
				db.execSQL("CREATE INDEX cover_svcref_idx ON cover(serviceref);");
			}

			if (oldV < 87) {
				db.execSQL("ALTER TABLE timer ADD vps integer");
				db.execSQL("ALTER TABLE timer ADD vpsoverwrite integer");
				db.execSQL("ALTER TABLE timer ADD vpstime text");
			}
			if (oldV < 88) {
				db.execSQL("ALTER TABLE services ADD pid integer");
			}
			if (oldV < 92) {
				db.execSQL("ALTER TABLE movies ADD pid2 integer");
			}

			if (oldV < 93) {
				// CREATE VIEW fails if the view already exists, so it is dropped first. The same
				// rebuild repeats in later steps, and the one for 136 runs after events.genre is
				// added at 132.
				db.execSQL("DROP VIEW IF EXISTS view_events_overview");
				db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
			}
			if (oldV < 94) {
				db.execSQL("ALTER TABLE autotimer ADD pid integer");
			}
			if (oldV < 95) {
				db.execSQL("ALTER TABLE search ADD bouquet text");
			}

			if (oldV < 98) {
				db.execSQL("create table searchrequests(_id integer primary key autoincrement, timestamp text, fulltext integer,title text,dt_from text,lastbegin text,dt_to text,endtime integer,bouquets text,exclude text,enabled integer,type integer,include text,servicerefs text,match text,pid integer);");

				db.execSQL("ALTER TABLE events ADD sr integer");
				db.execSQL("create table provider(_id integer, ref text, title text,radio integer, pid integer);");

				db.execSQL("ALTER TABLE bouquets ADD pos integer");
				db.execSQL("ALTER TABLE services ADD pos integer");

				db.execSQL("create table searchhistory(_id integer, title text);");

				db.execSQL("create table provider_services(_id integer, ref text, title text,prov_id integer, radio integer, pid integer);");
				db.execSQL("create view view_search_suggestions AS SELECT DISTINCT(title) as _id, title FROM events WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM movies WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM timer WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM provider_services WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM searchhistory WHERE title IS NOT NULL UNION SELECT DISTINCT(servicename) as _id, servicename as title FROM services WHERE servicename IS NOT NULL;");
				db.execSQL("create view view_services AS SELECT _id,ref as serviceref, title,NULL AS bouquet,1000 AS bqid FROM provider_services WHERE prov_id IS NULL UNION SELECT _id,serviceref, servicename as title,bouquet,bqid FROM services;");
			}
			if (oldV < 114) {

				db.execSQL("ALTER TABLE timer ADD newmarker integer");
				db.execSQL("ALTER TABLE timer ADD alwayszap integer");

				db.execSQL("ALTER TABLE movies ADD newmarker integer");
				db.execSQL("ALTER TABLE movies ADD seen integer");
			}
			if (oldV < 115) {
				db.execSQL("ALTER TABLE movies ADD seenpercent integer");
			}
			if (oldV < 116) {
				db.execSQL("ALTER TABLE timer ADD autotimer text");

				db.execSQL("ALTER TABLE autotimer ADD link integer");
			}
			if (oldV < 118) {
				db.execSQL("ALTER TABLE autotimer ADD tags text");
			}
			if (oldV < 119) {
				db.execSQL("create table servicechannels(_id integer primary key autoincrement, serviceid text, servicename text,channel text, bqid integer);");
				db.execSQL("CREATE INDEX servicechannels_idx ON servicechannels(servicename);");
			}
			if (oldV < 120) {
				db.execSQL("DROP VIEW IF EXISTS view_events_overview");
				db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
			}
			if (oldV < 121) {
				db.execSQL("create table default_services(_id integer primary key autoincrement, serviceref text,player text,aspect integer,hw integer,audio integer,delay integer, subtitle integer);");
				db.execSQL("CREATE INDEX default_svcs_svcref_idx ON default_services(serviceref);");
			}
			if (oldV < 123) {
				db.execSQL("DROP VIEW IF EXISTS view_events_overview");
				db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
			}
			if (oldV < 124) {
				db.execSQL("ALTER TABLE default_services ADD player text");
			}
			if (oldV < 125) {
				db.execSQL("CREATE INDEX evt_bq_idx ON events(bouquet);");
			}

			if (oldV < 130) {
				db.execSQL("create table keyvalue(_id integer primary key autoincrement, type text, key text, key2 text, value text);");
			}
			if (oldV < 132) {
				db.execSQL("ALTER TABLE events ADD genre integer");
				db.execSQL("ALTER TABLE movies ADD genre integer");
			}
			if (oldV < 136) {
				db.execSQL("DROP VIEW IF EXISTS view_events_overview");
				db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
			}
			if (oldV < 137) {
				db.execSQL("ALTER TABLE services ADD epgurl text");
				db.execSQL("ALTER TABLE services ADD piconurl text");
			}
			if (oldV < 138) {
				db.execSQL("ALTER TABLE services ADD svcid text");
			}


			if (oldV < 152) {
				String sql = "create table iptv_list(_id integer primary key autoincrement, name text, url text,user text,pass text,split_groups integer, combine integer, listid integer, update_interval integer);";
				// "if not exists" lets this step run where some iptv tables already exist, keeping
				// their rows.
				sql = sql.replace("create table", "create table if not exists");
				db.execSQL(sql);

				sql = "create table iptv_groups(_id integer primary key autoincrement, name text, enabled integer,pos integer,listid integer,groupid integer);";
				sql = sql.replace("create table", "create table if not exists");
				db.execSQL(sql);

				sql = "create table iptv_channels(_id integer primary key autoincrement, name text, tvg_name text, tvg_id text, url text, piconurl text, enabled integer,pos integer,fav_link integer,channel_id integer,group_id integer);";
				sql = sql.replace("create table", "create table if not exists");
				db.execSQL(sql);

				sql = "create table iptv_epg(_id integer primary key autoincrement, name text, timezone text, url text, enabled integer,channelid integer);";
				sql = sql.replace("create table", "create table if not exists");
				db.execSQL(sql);

				sql = "create table iptv_m3u(name text, tvg_name text, tvg_id text, group_name text, svc_name text, url text, logo text,epg text);";
				sql = sql.replace("create table", "create table if not exists");
				db.execSQL(sql);

				// Columns may already exist, so failures are ignored
				try {
					// A table just created above already has these columns, so each ALTER then
					// fails and nothing changes. Older tables get the missing column.
					db.execSQL("ALTER TABLE iptv_list ADD listid integer");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_list ADD listid integer");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_groups ADD listid integer");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_channels ADD fav_link integer");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_channels ADD channel_id integer");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_list ADD user text");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_list ADD pass text");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE keyvalue ADD key2 text");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_epg ADD timezone text");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_channels ADD tvg_name text");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_m3u ADD tvg_name text");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_channels ADD tvg_id text");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE iptv_m3u ADD tvg_id text");
				} catch (Exception eall) {
				}
			}
			if (oldV < 153) {
				try {
					db.execSQL("ALTER TABLE movies ADD grouptitle text");
				} catch (Exception eall) {
				}
			}
			// default_services created in step 121 already has hw and delay. From an old version
			// below 121 these ALTERs fail, and the try keeps that from aborting the upgrade.
			if (oldV < 154) {
				try {
					db.execSQL("ALTER TABLE default_services ADD hw integer");
				} catch (Exception eall) {
				}
			}
			if (oldV < 155) {
				try {
					db.execSQL("ALTER TABLE timer ADD offset_start integer");
				} catch (Exception eall) {
				}
				try {
					db.execSQL("ALTER TABLE timer ADD offset_end integer");
				} catch (Exception eall) {
				}
			}
			if (oldV < 156) {
				try {
					db.execSQL("ALTER TABLE default_services ADD delay integer");
				} catch (Exception eall) {
				}
			}
			if (oldV < 158) {
				db.execSQL("CREATE INDEX iptv_channel_grp_idx ON iptv_m3u(group_name);");
			}
			if (oldV < 159) {
				try {
					db.execSQL("ALTER TABLE iptv_list ADD combine integer");
				} catch (Exception eall) {
				}
			}
		} catch (Exception e) {
			AppSettings.logError("Exception onUpgrade DB", e);

			ProfilePreferences ps = ProfilePreferences.getInstance();
			// The prefix is always 159, whichever step failed. Only the exception message tells
			// which step it was.
			ps.setStringPref("upgrade_error", "159: " + e.getMessage());

		}

		AppSettings.log("DatabaseHelper: Upgrading database from version " + oldV + " to " + newV + " finished.", false, false, false);
	}

}
