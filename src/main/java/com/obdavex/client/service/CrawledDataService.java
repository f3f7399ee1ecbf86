/*
 * Reads, counts, deletes and inserts crawled rows that are keyed by a host and vid pair, all
 * through one shared MyBatis mapper. Each query method builds a fresh example with equality
 * criteria on host and vid, so callers never share filter state. Paging uses 1-based page numbers
 * that are turned into an offset, and iter walks every matching row by fetching successive pages
 * of 1000 rows on demand.
 */
package com.obdavex.client.service;

import com.obdavex.client.mapper.CrawledDataEntityMapper;
import com.obdavex.client.model.CrawledDataEntity;
import com.obdavex.client.model.CrawledDataEntityExample;
import com.obdavex.client.util.MybatisUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CrawledDataService {

    /**
     * The mapper is taken from the session when the single instance is built, so every caller of
     * getINSTANCE works through this one mapper.
     */
    private final CrawledDataEntityMapper crawledDataEntityMapper = MybatisUtil.getSqlSession().getMapper(CrawledDataEntityMapper.class);
    private static CrawledDataService INSTANCE;
    private CrawledDataService() {

    }
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static CrawledDataService getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new CrawledDataService();
        }
        return INSTANCE;
    }

    public List<CrawledDataEntity> selectByVidAndHost(String host, String vid, int pageNo, int pageSize) {
        CrawledDataEntityExample crawledDataEntityExample = new CrawledDataEntityExample();
        crawledDataEntityExample.createCriteria().andHostEqualTo(host).andVidEqualTo(vid);
        // Page numbers start at 1: page 3 with a page size of 20 gives offset 40, so rows 41 to 60
        // come back.
        int offset = (pageNo - 1) * pageSize;
        crawledDataEntityExample.setOffset(offset);
        crawledDataEntityExample.setPageSize(pageSize);
        return crawledDataEntityMapper.selectPageByExample(crawledDataEntityExample);
    }

    public Iterator<CrawledDataEntity> iter(String host, String vid) {
        CrawledDataEntityExample crawledDataEntityExample = new CrawledDataEntityExample();
        crawledDataEntityExample.createCriteria().andHostEqualTo(host).andVidEqualTo(vid);
        return new Iterator<CrawledDataEntity>() {
            List<CrawledDataEntity> crawledDataEntityList = new ArrayList<>();
            final int pageSize = 1000;
            int pageNo = 1;
            int index = 0;
            @Override
            public boolean hasNext() {
                // A new page is fetched when the current one is used up; the page number advances
                // and the index resets, so next() reads from the new list.
                if (crawledDataEntityList.isEmpty() || index == crawledDataEntityList.size()) {
                    int offset = (pageNo - 1) * pageSize;
                    crawledDataEntityExample.setOffset(offset);
                    crawledDataEntityExample.setPageSize(pageSize);
                    crawledDataEntityList = crawledDataEntityMapper.selectPageByExample(crawledDataEntityExample);
                    pageNo++;
                    index = 0;
                }
                // An empty page ends the iteration, and each later hasNext call queries again at
                // the following page.
                return !crawledDataEntityList.isEmpty() && index < crawledDataEntityList.size();
            }
            @Override
            public CrawledDataEntity next() {
                // Must follow a hasNext call that returned true, since only hasNext loads pages;
                // otherwise the index runs past the list and get throws.
                return crawledDataEntityList.get(index++);
            }
        };
    }

    public long count(String host, String vid) {
        CrawledDataEntityExample crawledDataEntityExample = new CrawledDataEntityExample();
        crawledDataEntityExample.createCriteria().andHostEqualTo(host).andVidEqualTo(vid);
        return crawledDataEntityMapper.countByExample(crawledDataEntityExample);
    }

    public void delete(String host, String vid) {
        CrawledDataEntityExample crawledDataEntityExample = new CrawledDataEntityExample();
        crawledDataEntityExample.createCriteria().andHostEqualTo(host).andVidEqualTo(vid);
        crawledDataEntityMapper.deleteByExample(crawledDataEntityExample);
    }

    public void clear() {
        // With no criteria set, the example places no host or vid restriction on the delete.
        crawledDataEntityMapper.deleteByExample(new CrawledDataEntityExample());
    }

    public void insertData(CrawledDataEntity crawledDataEntity) {
        crawledDataEntityMapper.insert(crawledDataEntity);
    }
}
