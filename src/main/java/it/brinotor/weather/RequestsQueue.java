/*
 * Holds pending download requests in four parallel lists (retry count, URL, destination file,
 * execution-order index) that add, poll and removeAll change together, so one index always refers
 * to one request. Every public method is synchronized, so producers and consumers on different
 * threads see each request whole. poll returns the oldest request as a RequestQueueElement, or
 * null when the queue is empty.
 */
package it.brinotor.weather;

import java.util.LinkedList;

class RequestsQueue {
        private LinkedList<Integer> mRetryCountList;
        private LinkedList<String> mUrlsList;
        private LinkedList<String> mDestFileList;
        private LinkedList<Integer> mExecutionOrderIndexList;

        public RequestsQueue() {
            mRetryCountList = new LinkedList<Integer>();
            mUrlsList = new LinkedList<String>();
            mDestFileList = new LinkedList<String>();
            mExecutionOrderIndexList = new LinkedList<Integer>();
        }

        @SuppressWarnings("boxing")
        public synchronized RequestQueueElement poll() {
            RequestQueueElement req = new RequestQueueElement();
            try {
                // On an empty queue this poll returns null, and unboxing it into an int throws
                // NullPointerException before any other list is touched, so the catch turns an
                // empty queue into a null result.
                int retryCount = mRetryCountList.poll();
                String url = mUrlsList.poll();
                String dest = mDestFileList.poll();
                int orderIndex = mExecutionOrderIndexList.poll();
                req.destFile = dest;
                req.url = url;
                req.retryCount = retryCount;
                req.executionOrderIndex = orderIndex;
            } catch (NullPointerException e) {
                req = null;
            }
            return req;
        }

        @SuppressWarnings("boxing")
        public synchronized void add(String url, String dest, int retryCount, int index) {
            mRetryCountList.add(retryCount);
            mUrlsList.add(url);
            mDestFileList.add(dest);
            mExecutionOrderIndexList.add(index);
        }

        public synchronized void removeAll() {
            mRetryCountList.clear();
            mUrlsList.clear();
            mDestFileList.clear();
            mExecutionOrderIndexList.clear();
        }

        @SuppressWarnings("boxing")
        class RequestQueueElement {

            public String destFile;
            public int executionOrderIndex;
            public int retryCount;
            public String url;

        }

    }
