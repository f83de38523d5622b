/*
 * Read-only record of one post in a social feed. It holds the author, the text, whether the viewer
 * may like or comment, the counts, a link, an optional shared item and the creation time. Every
 * value arrives through the single constructor and is only read back through getters. equals,
 * hashCode and toString use commons-lang reflection on the runtime class, so a subclass such as
 * MLSSocialFeedDetail has its added fields compared, hashed and printed too.
 */
package com.tortevex.android.manager.social;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Social feed item
 * 
 * 
 */
public class MLSSocialFeedItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private MLSSocialType type;
    private String id;
    private String userMessage;
    private MLSSocialPerson from;
    private boolean canLike;
    private boolean canComment;
    private int likesCount;
    private int commentsCount;
    
    /**
     * Protected rather than private so subclasses can read it directly, as MLSSocialFeedDetail
     * does in its getUrl override.
     */
    protected URI url;
    private MLSSocialFeedSharedItem sharedItem;
    private Date createdDate;

    /**
     * Initializes social feed item
     * 
     * @param type
     * @param id
     * @param userMessage
     * @param from
     * @param canLike
     * @param canComment
     * @param likesCount
     * @param commentsCount
     * @param url
     * @param sharedItem
     * @param createdDate
     */
    public MLSSocialFeedItem(MLSSocialType type, String id, String userMessage, 
            MLSSocialPerson from, boolean canLike, boolean canComment, 
            int likesCount, int commentsCount, URI url, 
            MLSSocialFeedSharedItem sharedItem, Date createdDate) {
        
        this.type = type;
        this.id = id;
        this.userMessage = userMessage;
        this.from = from;
        this.canLike = canLike;
        this.canComment = canComment;
        // Stored as given, with no check for negative values.
        this.likesCount = likesCount;
        this.commentsCount = commentsCount;
        this.url = url;
        this.sharedItem = sharedItem;
        this.createdDate = createdDate;
    }

    public MLSSocialType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the userMessage field under a different name.
     */
    public String getText() {
        return userMessage;
    }

    public MLSSocialPerson getFrom() {
        return from;
    }

    public boolean getCanLike() {
        return canLike;
    }

    public boolean getCanComment() {
        return canComment;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public URI getUrl() {
        return url;
    }

    public MLSSocialFeedSharedItem getSharedItem() {
        return sharedItem;
    }
    
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public int hashCode() {
        // The builder handles null fields such as an absent sharedItem without throwing.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Nested objects such as from, sharedItem and createdDate are compared with their own
        // equals.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
