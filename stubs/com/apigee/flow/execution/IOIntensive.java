// Stand-in for the gateway's message-flow API.
package com.apigee.flow.execution;

public @interface IOIntensive {
}
