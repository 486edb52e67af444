/*
 * One page of entity list members for a list and a query. offset and limit describe the requested
 * window, hasMore tells whether more members follow, and size and totalSize carry counts. The
 * setters return this so calls can be chained, e.g. new
 * GridMembersDTO().setListId(id).setOffset(50).setLimit(25).
 */
package com.calvovik.dto.client;

import java.util.List;

public class GridMembersDTO {

    public List<EntityListMemberDTO> getMembers() {
        return members;
    }

    public String getListId() {
        return listId;
    }

    public GridMembersDTO setListId(String listId) {
        this.listId = listId;
        return this;
    }

    public String getQueryId() {
        return queryId;
    }

    public GridMembersDTO setQueryId(String queryId) {
        this.queryId = queryId;
        return this;
    }

    public int getOffset() {
        return offset;
    }

    public GridMembersDTO setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public GridMembersDTO setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getSize() {
        return size;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public GridMembersDTO setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        return this;
    }

    /**
     * These fields are package-private, so classes in this package can set members, size and
     * totalSize directly.
     */
    List<EntityListMemberDTO> members;
    String listId;
    String queryId;
    int limit;
    int offset;
    int size;

    boolean hasMore;
    Long totalSize;
}
