precision mediump float;
uniform sampler2D pba_ReflectionTexture;
varying vec2 texCoord;
void main() {
	gl_FragColor = texture2D(pba_ReflectionTexture, texCoord);
}
