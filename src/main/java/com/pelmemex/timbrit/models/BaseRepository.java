/*
 * Adds to LoopBack's ModelRepository a find call that takes a structured Filter. The Filter
 * gathers where, limit, skip, order and include settings. toMap turns them into the parameters
 * sent with the remote static method all, and a JsonArrayParser turns the returned array into
 * models for the ListCallback.
 */
package com.pelmemex.timbrit.models;

import com.strongloop.android.loopback.ModelRepository;
import com.strongloop.android.loopback.callbacks.JsonArrayParser;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.remoting.VirtualObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaseRepository<T extends VirtualObject> extends ModelRepository<T> {

    public BaseRepository(String className) {
        super(className);
    }

    public BaseRepository(String modelName, Class modelClass) {
        super(modelName, modelClass);
    }

    /**
     * The filter must not be null; an empty Filter sends a null parameter map.
     */
    public void find(final BaseRepository.Filter filter, final ListCallback callback) {
        invokeStaticMethod("all", filter.toMap(), new JsonArrayParser(this, callback));
    }

    /**
     * The collection getters create their map or list on first use, so callers can add entries to
     * them directly.
     */
    public static final class Filter {
        private HashMap<String, Object> where = null;
        private Integer limit = null;
        private ArrayList<String> order = null;
        private Integer skip = null;
        private ArrayList<Object> include;

        public HashMap<String, Object> getWhere() {
            if (where == null)
                where=new HashMap<>();
            return where;
        }

        public void setWhere(HashMap<String, Object> where) {
            this.where = where;
        }

        /**
         * Only settings that are set and non-empty are kept, all nested under one filter key. For
         * example, include icon plus order "order ASC" gives {filter: {include: [icon], order:
         * [order ASC]}}, while a Filter with nothing set returns null.
         */
        public Map<String, ? extends Object> toMap() {
            Map<String, Object> filter = new HashMap<String, Object>();
            Map<String, Object> output_filter = null;

            if (where != null && !where.isEmpty()) {
                filter.put("where", where);
            }
            if (limit != null) {
                filter.put("limit", limit);
            }
            if (skip!= null) {
                filter.put("skip", skip);
            }
            if (order != null && order.size()>0) {
                filter.put("order", order);
            }

            if (include != null && include.size()>0) {
                filter.put("include", include);
            }
            if (!filter.isEmpty()) {
                output_filter = new HashMap<String, Object>();
                output_filter.put("filter", filter);
            }
            return output_filter;
        }

        public Integer getLimit() {
            return limit;
        }

        public void setLimit(Integer limit) {
            this.limit = limit;
        }

        public ArrayList<String> getOrder() {
            if (order == null)
                order=new ArrayList<>();
            return order;
        }

        public void setOrder(ArrayList<String> order) {
            this.order = order;
        }

        public Integer getSkip() {
            return skip;
        }

        public void setSkip(Integer skip) {
            this.skip = skip;
        }

        public ArrayList<Object> getInclude() {
            if (include == null)
                include = new ArrayList<>();
            return include;
        }
    }
}
