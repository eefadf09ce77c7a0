/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.seldevia.wcm.services;

class WcmDeleteServiceClosure {}
