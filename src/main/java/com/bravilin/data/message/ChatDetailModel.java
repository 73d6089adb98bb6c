/*
 * Turns one chat-detail JSON object into the two participants, a relation string and the message
 * list. JsonToObject sets only the fields whose keys are present, so absent keys leave those
 * fields null. Each array element is parsed by the inner ChatItem's JsonToObject, which falls back
 * to -1 for pid and to empty strings for the other values.
 */
package com.bravilin.data.message;

import com.bravilin.data.vo.BaseObject;
import com.bravilin.data.vo.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatDetailModel extends BaseObject<ChatDetailModel> {

    public User self;

    public String relation;

    public User user;

    public List<ChatItem> list;

    @Override
    public ChatDetailModel JsonToObject(JSONObject obj) throws JSONException {
        if (obj.has("self")){
            JSONObject selfObj = obj.getJSONObject("self");
            self = new User().JsonToObject(selfObj);
        }
        if (obj.has("relation")){
            relation = obj.optString("relation","30");
        }
        if (obj.has("user")){
            JSONObject userObj = obj.getJSONObject("user");
            user = new User().JsonToObject(userObj);
        }
        if (obj.has("list")){
            JSONArray listArray = obj.getJSONArray("list");
            // An empty array leaves list null rather than an empty list, so callers must check for
            // null in both cases.
            if (listArray != null && listArray.length() > 0){
                list = new ArrayList<ChatItem>();
                // Walks from the last index down to the first, so the list is in reverse of the
                // array order: the array [a, b, c] becomes the list [c, b, a].
                for (int i = listArray.length()-1;i>=0;i--){
                    ChatItem item = new ChatItem().JsonToObject(listArray.getJSONObject(i));
                    list.add(item);
                }
            }
        }
        return this;
    }

    /**
     * Non-static inner class, so each ChatItem needs an enclosing ChatDetailModel; the `new
     * ChatItem()` above is bound to `this`.
     */
    public class ChatItem{

        private String content;
        private String create_time;
        private String fromid;
        private int pid;
        private String toid;

        public ChatItem JsonToObject(JSONObject obj){
            // A pid of -1 marks an element that had no "pid" key.
            pid = optInt(obj,"pid",-1);
            content = optString(obj,"content","");
            create_time = optString(obj,"create_time","");
            fromid = optString(obj,"fromid","");
            toid = optString(obj,"toid","");
            return this;
        }

        public String getContent() {
            return content;
        }

        public String getCreate_time() {
            return create_time;
        }

        public String getFromid() {
            return fromid;
        }

        public int getPid() {
            return pid;
        }

        public String getToid() {
            return toid;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public void setFromid(String fromid) {
            this.fromid = fromid;
        }

        public void setPid(int pid) {
            this.pid = pid;
        }

        public void setToid(String toid) {
            this.toid = toid;
        }
    }
}
