// Stand-in for the Zooz payments SDK's ZoozResponseObject (the vendor SDK is not served by the registry; a payment service is not rebuilt): the body of a payment server's answer.
package com.zooz.common.client.ecomm.beans.responses;

public abstract class ZoozResponseObject {
}
