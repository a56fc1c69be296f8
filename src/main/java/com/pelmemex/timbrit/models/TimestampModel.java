package com.pelmemex.timbrit.models;

import com.pelmemex.timbrit.helpers.Helpers;
import com.strongloop.android.loopback.Model;

import java.util.Date;

/**
 * A model that carries the server's createdAt and updatedAt dates.
 */
public class TimestampModel extends Model {

    private Date createdAt;
    private Date updatedAt;

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * How long ago the model was last updated, for example "hace 5 minutos".
     */
    public String momentUpdated() {
        return Helpers.moment(updatedAt);
    }
}
