/*
 * Serializable holder pairing a gateway's name and uid with a user id and password; the
 * four-argument constructor fills every field, the empty one none.
 */
package com.zenlavo.xhome.models;

import java.io.Serializable;

public class GatewayModel implements Serializable {

    public String gateway_name, gateway_uid, user_id, user_password;

    public GatewayModel() {
    }

    public GatewayModel(String gateway_name, String gateway_uid, String user_id, String user_password) {
        this.gateway_name = gateway_name;
        this.gateway_uid = gateway_uid;
        this.user_id = user_id;
        this.user_password = user_password;
    }
}
