/*
 * Extends a feed item with the lists of people who liked it and of its comments, passing every
 * other value to the parent constructor unchanged. Counts and lists arrive separately, so
 * likesCount need not equal likes.size().
 */
package com.tortevex.android.manager.social;

import java.net.URI;
import java.util.Date;
import java.util.List;

/**
 * All possible details of a single social feed item.
 * 
 * 
 */
public class MLSSocialFeedDetail extends MLSSocialFeedItem {
    private static final long serialVersionUID = 1L;

    private List<MLSSocialPerson> likes;
    private List<MLSSocialComment> comments;
    
    public MLSSocialFeedDetail(MLSSocialType type, String id,
            String userMessage, MLSSocialPerson from, boolean canLike,
            boolean canComment, int likesCount, int commentsCount, 
            List<MLSSocialPerson> likes, List<MLSSocialComment> comments,
            URI url, MLSSocialFeedSharedItem sharedItem, 
            Date createdDate) {
        
        super(type, id, userMessage, from, canLike, canComment, likesCount, commentsCount, url, sharedItem, createdDate);
        
        // Both lists are kept by reference as given, so later changes to the caller's lists show
        // through the getters.
        this.likes = likes;
        this.comments = comments;
        
    }

    public List<MLSSocialPerson> getLikes() {
        return likes;
    }

    public List<MLSSocialComment> getComments() {
        return comments;
    }
    
    @Override
    public URI getUrl() {
        // Reads the protected url field assigned by the parent constructor.
        return url;
    }
}
