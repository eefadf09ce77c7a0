/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.seldevia.wcm;

class WcmConcurrentTaskQueueClosure {}
