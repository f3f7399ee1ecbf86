/*
 * Builds query conditions for video_list. Each createCriteria call appends a new group to
 * oredCriteria and returns it, and conditions are chained on that group. The group's methods add
 * equality tests on host and vid and a less-than test on create_time.
 */
package com.obdavex.client.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Value;

/**
 * video_list 的查询条件, 同一 Criteria 内的条件以 and 相连
 */
@Getter
public class VideoListEntityExample {

    private final List<Criteria> oredCriteria = new ArrayList<>();

    public Criteria createCriteria() {
        // Each call starts a new group; andHostEqualTo(h).andVidEqualTo(v) puts both conditions in
        // that one group.
        Criteria criteria = new Criteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    @Getter
    public static class Criteria {
        private final List<Criterion> criteria = new ArrayList<>();

        public Criteria andHostEqualTo(String value) {
            criteria.add(new Criterion("host =", value));
            return this;
        }

        public Criteria andVidEqualTo(String value) {
            criteria.add(new Criterion("vid =", value));
            return this;
        }

        public Criteria andCreateTimeLessThan(String value) {
            criteria.add(new Criterion("create_time <", value));
            return this;
        }
    }

    @Value
    public static class Criterion {
        /**
         * Column with operator, such as "create_time <", paired with the value to compare.
         */
        String condition;
        Object value;
    }
}
