package com.obvotra.components.community;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;
import com.obvotra.components.effects.BaseEffect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data of the community server (users, creations, comments, likes, activities) as parsed from
 * its JSON by {@link CommunityUtils#parseResponse(Class, String)}, and the listener interfaces of
 * the community screens.
 */
public class CommunityAuth {

    /**
     * A community user. The counters and "following" come from the profile endpoints; a user
     * nested in a creation or comment may carry only the id, names and avatar.
     */
    public static class User implements Serializable {
        public int id;
        /** Display name. */
        public String name;
        /** Unique handle, used for @mentions. */
        public String username;
        /** Profile text (bio). */
        public String description;
        /** Absolute URL of the avatar image, or empty for the default picture. */
        public String avatar;
        /** Changes whenever the avatar changes, so cached avatar images are reloaded. */
        @SerializedName("avatar_version")
        public String avatarVersion;
        public String status;
        /** Base URL of the community server that holds this user. */
        @SerializedName("server_url")
        public String serverUrl;
        /** Whether the signed-in user follows this user. */
        public boolean following;
        @SerializedName("followers_count")
        public int followers;
        @SerializedName("following_count")
        public int following_count;
        @SerializedName("creations_count")
        public int creationCount;
        /** Render credits of the signed-in user (own profile only). */
        public int credits;

        public User() {
        }
    }

    /**
     * The author of a comment.
     */
    public static class CommunityUser extends User {

        public CommunityUser() {
        }

        public CommunityUser(int id, String name, String username, String description, String avatar, String status) {
            this.id = id;
            this.name = name;
            this.username = username;
            this.description = description;
            this.avatar = avatar;
            this.status = status;
        }
    }

    /**
     * A comment on a creation. Its text is kept as the server gives it: HTML-escaped.
     */
    public static class Comment implements Serializable {
        public int id;
        public String text;
        @SerializedName("creation_id")
        public int creationId;
        @SerializedName("user_id")
        public int userId;
        @SerializedName("created_at")
        public String createdAt;
        @SerializedName("updated_at")
        public String updatedAt;
        public CommunityUser user;

        public Comment() {
        }

        public Comment(int id, String text, int creationId, int userId, String createdAt, String updatedAt, CommunityUser user) {
            this.id = id;
            this.text = text;
            this.creationId = creationId;
            this.userId = userId;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.user = user;
        }
    }

    /**
     * A like of a creation (an activity's trackable).
     */
    public static class Like implements Serializable {
        public int id;
    }

    /**
     * A follow of a user (an activity's trackable).
     */
    public static class Follower implements Serializable {
        public int id;
    }

    /**
     * Refilters of a creation: creations made from it with another effect.
     */
    public static class Refilters {

        public static class RefilterItem implements Serializable {
            public String url;
        }
    }

    /**
     * One image of a creation.
     */
    public static class ImageUrl implements Serializable {
        public String url;
    }

    /**
     * The images of a creation. Each entry is present, with a null url when the server has none.
     */
    public static class Images implements Serializable {
        /** Small preview of the creation. */
        public ImageUrl thumb = new ImageUrl();
        /** Large preview of the creation. */
        public ImageUrl large = new ImageUrl();
        /** The creation at full size. */
        public ImageUrl full = new ImageUrl();
        /** Small preview of the original photo. */
        @SerializedName("original_thumb")
        public ImageUrl originalThumb = new ImageUrl();
        /** Previews of the latest refilters of the creation. */
        public List<Refilters.RefilterItem> refilters = new ArrayList<>();
    }

    /**
     * A creation of the community: a photo an effect was applied to, shared by a user.
     * BaseEffect's effectId ("effid") is the effect the creation was made with.
     */
    public static class CommunityItemParser extends BaseEffect {
        public int id;
        /** The creation this one was refiltered from, 0 when none. */
        @SerializedName("parent_id")
        public int parentId;
        @SerializedName("user_id")
        public int userId;
        public User user;
        /** URL of the original photo at full size. */
        @SerializedName("original_url")
        public String originalURL;
        public Images images = new Images();
        @SerializedName("refilters_count")
        public int refilterCount;
        @SerializedName("has_liked")
        public boolean hasLiked;
        @SerializedName("likes_count")
        public int likes;
        /** The latest users who liked the creation (at most five). */
        @SerializedName("liked_by")
        public List<User> likedBy = new ArrayList<>();
        /** The latest comments, oldest first (at most five). */
        public List<Comment> comments = new ArrayList<>();
        @SerializedName("comments_count")
        public int commentCount;
        /** Public web link of the creation, for sharing. */
        public String link;
        /** Name of the app the creation was made with. */
        public String app = "";
        public String hashtag;
        @SerializedName("effect_name")
        public String effectName;
        @SerializedName("allow_refilter")
        public boolean allowRefilter;
        /** File type of the creation: jpg, png, mp4, 3gp ... */
        public String format = "";
        @SerializedName("created_at")
        public String createdAt;
        @SerializedName("updated_at")
        public String updatedAt;

        public CommunityItemParser() {
            super(0, 0, null, null, null, false, false);
        }
    }

    /**
     * A notification of the community server (a push "activity"), as turned into a deep link by
     * AppUtils.buildActivityUri.
     */
    public static class CommunityActivity implements Serializable {
        @SerializedName("owner_id")
        public int ownerId;
        @SerializedName("creation_id")
        public int creationId;
        @SerializedName("object_id")
        public int objectId;
        public String type;
        /** comment.create, like.create, follower.create, creation.refilter, creation.create */
        public String action = "";
    }

    /**
     * An event to open in the community, parsed from a community link: a user (Follower) or a
     * creation (Comment, Like, Refilter, Creation).
     */
    public static class CommunityEvent {
        public String type;
        public int userId;
        public int creationId;

        public CommunityEvent(String type, int userId, int creationId) {
            this.type = type;
            this.userId = userId;
            this.creationId = creationId;
        }

        @Override
        public String toString() {
            return type + " user " + userId + " creation " + creationId;
        }
    }

    /**
     * Click on a link made by CommunityUtils.makeClickableSpan; text is the linked text.
     */
    public interface TextLinkListener {
        void onLinkClick(String text);
    }

    /**
     * A fragment that lists the community search results for a query.
     */
    public interface SearchableFragment {
        void search(String query);
    }

    /**
     * Asked to load the profile again, e.g. after one of its creations was deleted; refresh also
     * reloads the creations.
     */
    public interface ProfileListener {
        void reloadProfile(boolean refresh);
    }

    /**
     * A fragment that can be shown as a tab of the community screen.
     */
    public interface CommunityTabListener {
    }

    /**
     * A community fragment that can reload its content.
     */
    public interface CommunityRefreshListener {
        void refreshProfile();

        void notifyCreationsChanged();
    }

    /**
     * An activity that opens community events and lets community helpers deliver results to it.
     */
    public interface CommunityEventListener {
        void delegateOnActivityResult(int requestCode, int resultCode, Intent data);
    }
}
